package com.tapsdk.tapad.model.entities;

import java.util.ArrayList;
import java.util.List;

public class AppInfo {
    public String name;
    public String subtitle;
    public String iconUrl;
    public String packageName;
    public long appSize;
    public List<ApkUrlInfo> apkUrls = new ArrayList<>();
    /** A short clip the app icon plays in place of its image; null or empty when none. */
    public String iconVideoUrl;
}
