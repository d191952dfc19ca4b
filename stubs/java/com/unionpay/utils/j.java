// Stand-in for the UnionPay SDK-internal log helper j: b(tag, message) writes a debug line.
package com.unionpay.utils;

import android.util.Log;

public final class j {
    private j() {
    }

    public static void b(String tag, String message) {
        Log.d(tag, message);
    }
}
