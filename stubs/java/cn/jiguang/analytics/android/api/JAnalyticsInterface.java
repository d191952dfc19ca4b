// Stand-in for the JAnalytics SDK's JAnalyticsInterface: no statistics are sent; init and the
// channel are only logged.
package cn.jiguang.analytics.android.api;

import android.content.Context;
import android.util.Log;

public class JAnalyticsInterface {
    private static final String TAG = "JAnalytics";

    public static void init(Context context) {
        Log.d(TAG, "init");
    }

    public static void initCrashHandler(Context context) {
        Log.d(TAG, "crash handler not installed: nothing is uploaded");
    }

    public static void setChannel(Context context, String channel) {
        Log.d(TAG, "channel: " + channel);
    }
}
