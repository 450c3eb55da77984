package com.tapsdk.tapad;

/** Whether the ads may be personalized. */
public enum AdModel {
    ADmodel_default,
    ADModel_intelligence_advertisement_Off
}
