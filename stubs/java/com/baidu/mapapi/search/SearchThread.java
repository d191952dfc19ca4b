// Stand-in helper for the Baidu search SDK: searches answer on the main thread a moment after
// they are asked, as the SDK's network searches do.
package com.baidu.mapapi.search;

import android.os.Handler;
import android.os.Looper;

public final class SearchThread {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private SearchThread() {
    }

    public static void post(Runnable r) {
        MAIN.post(r);
    }
}
