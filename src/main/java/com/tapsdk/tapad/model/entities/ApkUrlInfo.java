/*
 * Wraps one download URL from the advertised app's apk_urls.
 */
package com.tapsdk.tapad.model.entities;

public class ApkUrlInfo {
    public String url;

    public ApkUrlInfo(String url) {
        this.url = url;
    }
}
