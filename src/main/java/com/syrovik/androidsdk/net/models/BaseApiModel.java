package com.syrovik.androidsdk.net.models;

import java.io.Serializable;

/**
 * This is a root object for all the models related to api operations (data transfer objects).
 */
public abstract class BaseApiModel implements Serializable {
}
