// Stand-in for the UnionPay SDK-internal class b: the phone-wallet (SE) pay information query
// whose messages the SDK's class c handles. No query is ever sent on this phone; b keeps the
// handler c works on (i) and records the outcome c reports: an error code, the answer bundle,
// and whether the query was closed after a timeout.
package com.unionpay.b;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public final class b {
    final Handler i = new Handler(Looper.getMainLooper());
    String errorCode;
    int errorArg;
    Bundle result;
    boolean closed;

    // c reports an error (message arg1, code).
    static void access$3900(b query, int arg, String code) {
        query.errorArg = arg;
        query.errorCode = code;
    }

    // c hands over the answer.
    static void access$4100(b query, Bundle answer) {
        query.result = answer;
    }

    // c closes the query after a timeout.
    static void access$4500(b query) {
        query.closed = true;
        query.i.removeCallbacksAndMessages(null);
    }
}
