// Stand-in for the UnionPay SDK's pay plugin screen: nothing can be paid on this phone, so it
// closes at once and hands back pay_result "cancel" (the user left without paying), or "fail"
// when no trade number was given.
package com.unionpay.uppay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PayActivity extends Activity {
    public static final String EXTRA_TN = "tn";
    public static final String EXTRA_MODE = "mode";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String tn = getIntent().getStringExtra(EXTRA_TN);
        String result = (tn == null || tn.trim().isEmpty()) ? "fail" : "cancel";
        setResult(Activity.RESULT_OK, new Intent().putExtra("pay_result", result));
        finish();
    }
}
