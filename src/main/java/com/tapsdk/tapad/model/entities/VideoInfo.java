package com.tapsdk.tapad.model.entities;

public class VideoInfo {
    public String url;

    public VideoInfo(String url) {
        this.url = url;
    }

    /** In pixels; 0 when unknown. */
    public int width;
    public int height;
}
