package com.tapsdk.tapad;

import android.widget.TextView;

import com.tapsdk.tapad.model.entities.AdInfo;

/**
 * The end card's action button and the download it labels.
 */
public final class EndCardHolder {
    public final TextView actionView;
    public final AdController adController;
    public final AdInfo adInfo;

    public EndCardHolder(TextView actionView, AdController adController, AdInfo adInfo) {
        this.actionView = actionView;
        this.adController = adController;
        this.adInfo = adInfo;
    }
}
