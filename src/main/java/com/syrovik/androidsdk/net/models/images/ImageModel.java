/*
 * Gson-mapped response that holds an image, its stream and URL data under the keys image,
 * image_stream and url_data.
 */
package com.syrovik.androidsdk.net.models.images;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.syrovik.androidsdk.net.models.BaseApiModel;
import com.syrovik.androidsdk.net.models.audios.UrlData;

public class ImageModel extends BaseApiModel {
    @SerializedName("image")
    private Image image;

    @SerializedName("image_stream")
    private ImageStream imageStream;

    @SerializedName("url_data")
    private UrlData urlData;


    /**
     * Parses with a fresh Gson on each call; keys absent from the JSON leave their fields null,
     * and malformed JSON makes Gson throw JsonSyntaxException instead of returning a model.
     */
    public static ImageModel fromJson(@NonNull String json) {
        return new Gson().fromJson(json, ImageModel.class);
    }


    /* Getters & Setters */

    public Image getImage() {
        return image;
    }

    public void setImage(Image image) {
        this.image = image;
    }

    public ImageStream getImageStream() {
        return imageStream;
    }

    public void setImageStream(ImageStream imageStream) {
        this.imageStream = imageStream;
    }

    public UrlData getUrlData() {
        return urlData;
    }

    public void setUrlData(UrlData urlData) {
        this.urlData = urlData;
    }
}
