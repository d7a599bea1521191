package com.syrovik.androidsdk.net.models.common;

import java.util.LinkedHashMap;

/**
 * The form fields that go with an upload URL, in the order the server gave them.
 */
public class MediaFields extends LinkedHashMap<String, String> {
}
