package com.tapsdk.tapad;

/** Handed to AppListManager when it reads the installed apps. */
public class AppListCallback {
}
