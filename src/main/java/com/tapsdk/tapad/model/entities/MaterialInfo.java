package com.tapsdk.tapad.model.entities;

import java.util.ArrayList;
import java.util.List;

/** An ad's media material. */
public class MaterialInfo {
    public List<VideoInfo> videos = new ArrayList<>();
}
