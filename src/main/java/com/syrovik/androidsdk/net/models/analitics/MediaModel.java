package com.syrovik.androidsdk.net.models.analitics;

import com.syrovik.androidsdk.net.models.BaseApiModel;

/**
 * The "media" part of an analytics event; the SDK sets none of its fields.
 */
public class MediaModel extends BaseApiModel {
}
