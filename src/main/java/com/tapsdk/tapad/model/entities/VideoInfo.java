package com.tapsdk.tapad.model.entities;

public class VideoInfo {
    public String url;
    /** In seconds. */
    public int duration;

    public VideoInfo(String url, int duration) {
        this.url = url;
        this.duration = duration;
    }
}
