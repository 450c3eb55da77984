/*
 * One image of an ad's material: its URL plus the width and height from the bid answer.
 */
package com.tapsdk.tapad.model.entities;

public class ImageInfo {
    public String url;
    /** In pixels; 0 when unknown. */
    public int width;
    public int height;

    public ImageInfo(String url, int width, int height) {
        this.url = url;
        this.width = width;
        this.height = height;
    }
}
