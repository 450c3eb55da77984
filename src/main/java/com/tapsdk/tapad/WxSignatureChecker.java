package com.tapsdk.tapad;

import android.content.pm.Signature;

/** Tells the genuine WeChat app from a look-alike by its signing certificate. */
public final class WxSignatureChecker {
    private static final String WX_SIGNATURE_MD5 = "18c867f0717aa67b2ab7347505ba07ed";

    private WxSignatureChecker() {
    }

    public static boolean isValid(Signature[] signatures) {
        if (signatures == null) {
            return false;
        }
        for (Signature signature : signatures) {
            if (WX_SIGNATURE_MD5.equals(HashUtils.md5Hex(signature.toByteArray()))) {
                return true;
            }
        }
        return false;
    }
}
