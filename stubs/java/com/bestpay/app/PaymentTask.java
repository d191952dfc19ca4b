// Stand-in for the Bestpay SDK's PaymentTask: this phone has no Bestpay client and nothing can
// be paid; pay() only logs the request and returns no result (the app expects none here).
package com.bestpay.app;

import android.app.Activity;
import android.util.Log;

public class PaymentTask {
    private final Activity activity;

    public PaymentTask(Activity activity) {
        this.activity = activity;
    }

    public void pay(String orderInfo, String license) {
        Log.w("PaymentTask", "no Bestpay client on this phone, nothing paid (" + activity.getClass().getSimpleName() + ")");
    }
}
