package com.syrovik.androidsdk.net.models.videos;

import com.syrovik.androidsdk.net.models.BaseApiModel;

/**
 * The time span of one transcribed word; the SDK reads none of its fields.
 */
public class TimesModel extends BaseApiModel {
}
