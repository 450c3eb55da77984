package com.tapsdk.tapad;

/**
 * The notification banner a reward popup drops from the top of the screen.
 */
public class NotificationConfig {
    public int topMarginDp;
    /** How long the banner stays; 0 keeps it. */
    public long showMs;
    public boolean vibrate;
}
