/*
 * Carries one flag read from "nsfw_checked"; it stays false when Gson finds no such key.
 */
package com.syrovik.androidsdk.net.models.videos;

import com.google.gson.annotations.SerializedName;
import com.syrovik.androidsdk.net.models.BaseApiModel;

public class NsfwModel extends BaseApiModel {
    @SerializedName("nsfw_checked")
    private boolean nsfwChecked;

    public boolean isNsfwChecked() {
        return nsfwChecked;
    }

    public void setNsfwChecked(boolean nsfwChecked) {
        this.nsfwChecked = nsfwChecked;
    }
}
