/*
 * Wraps one parsed Image in a model that Gson maps under the "image" key.
 */
package com.syrovik.androidsdk.net.models.images;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;
import com.syrovik.androidsdk.net.models.BaseApiModel;

public class ImageDetails extends BaseApiModel {
    @SerializedName("image")
    private Image image;


    /**
     * Passes the whole string to Image.fromJson, so the JSON here is the image itself rather than
     * an object holding an "image" key.
     */
    public static ImageDetails fromJson(@NonNull String json) {
        ImageDetails imageDetails = new ImageDetails();
        imageDetails.setImage(Image.fromJson(json));
        return imageDetails;
    }


    /* Getters & Setters */

    public Image getImage() {
        return image;
    }

    public void setImage(Image image) {
        this.image = image;
    }
}
