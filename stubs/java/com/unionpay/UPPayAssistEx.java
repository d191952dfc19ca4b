// Stand-in for the UnionPay SDK's UPPayAssistEx: this phone has no UnionPay wallet and nothing
// can be paid: checkWalletInstalled() says false, and startPay() opens the (stand-in) pay plugin
// screen, which hands back pay_result "cancel" (or "fail" for a missing trade number) through
// onActivityResult, as when the user leaves the plugin without paying.
package com.unionpay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.unionpay.uppay.PayActivity;

public class UPPayAssistEx {
    private static final int REQUEST_CODE = 10;

    public static boolean checkWalletInstalled(Context context) {
        return false;
    }

    /**
     * Opens the pay plugin for the trade number tn in mode ("00" production, "01" test).
     * Returns 0 once the plugin is opened.
     */
    public static int startPay(Context context, String spId, String sysProvider, String tn, String mode) {
        Intent intent = new Intent(context, PayActivity.class);
        intent.putExtra(PayActivity.EXTRA_TN, tn);
        intent.putExtra(PayActivity.EXTRA_MODE, mode);
        if (context instanceof Activity) {
            ((Activity) context).startActivityForResult(intent, REQUEST_CODE);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
        return 0;
    }
}
