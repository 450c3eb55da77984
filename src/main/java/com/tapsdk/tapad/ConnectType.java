/*
 * Connection kinds, from unknown and wired through Wi-Fi to mobile generations.
 */
package com.tapsdk.tapad;

public enum ConnectType {
    ConnectType_unknown,
    ConnectType_ethernet,
    ConnectType_wifi,
    ConnectType_mobile,
    ConnectType_2G,
    ConnectType_3G,
    ConnectType_4G,
    ConnectType_5G
}
