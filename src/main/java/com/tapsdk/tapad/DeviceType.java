/*
 * The device kinds the SDK tells apart: phone or tablet.
 */
package com.tapsdk.tapad;

public enum DeviceType {
    DeviceType_mobile,
    DeviceType_pad
}
