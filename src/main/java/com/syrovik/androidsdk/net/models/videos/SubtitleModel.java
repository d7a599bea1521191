package com.syrovik.androidsdk.net.models.videos;

import com.syrovik.androidsdk.net.models.BaseApiModel;

/**
 * One subtitle of a playing queue item; the SDK reads none of its fields.
 */
public class SubtitleModel extends BaseApiModel {
}
