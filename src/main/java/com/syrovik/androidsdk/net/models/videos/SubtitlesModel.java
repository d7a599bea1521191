/*
 * Holds a list of subtitle entries, null until set.
 */
package com.syrovik.androidsdk.net.models.videos;

import com.syrovik.androidsdk.net.models.BaseApiModel;

import java.util.List;

public class SubtitlesModel extends BaseApiModel {
    /**
     * One shared instance whose list starts null; calling setItemModels on it changes it for every
     * user.
     */
    public static final SubtitlesModel EMPTY = new SubtitlesModel();

    private List<SubtitleModel> itemModels;

    public List<SubtitleModel> getItemModels() {
        return itemModels;
    }

    public void setItemModels(List<SubtitleModel> itemModels) {
        this.itemModels = itemModels;
    }
}
