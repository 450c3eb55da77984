package com.tapsdk.tapad;

import com.tapsdk.tapad.model.entities.InteractionInfo;

/**
 * A button interaction of type 2 is triggered by shaking the device as well as by a tap.
 */
public final class ShakeHelper {
    public static final int INTERACTION_SHAKE = 2;

    private ShakeHelper() {
    }

    public static boolean isShakeEnabled(InteractionInfo interactionInfo) {
        return interactionInfo.interactionType == INTERACTION_SHAKE;
    }
}
