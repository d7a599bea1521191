package com.syrovik.androidsdk.utils;

//*** used to simplify everyday routines
public class StringHelper {

    public static final String EMPTY = "";

}
