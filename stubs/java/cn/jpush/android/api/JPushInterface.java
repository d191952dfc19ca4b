// Stand-in for the JPush SDK's JPushInterface: no push server is reached; init() gives the
// device a registration id (random, made once and kept in SharedPreferences) that
// getRegistrationID() returns, as the SDK does once the device is registered.
package cn.jpush.android.api;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Random;

public class JPushInterface {
    private static final String PREFS = "jpush_standin";
    private static final String KEY_ID = "registration_id";

    /** Registers the device: makes its registration id if it has none yet. */
    public static void init(Context context) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs.getString(KEY_ID, "").isEmpty()) {
            Random random = new Random();
            StringBuilder id = new StringBuilder();
            for (int i = 0; i < 19; i++) id.append(Character.forDigit(random.nextInt(16), 16));
            prefs.edit().putString(KEY_ID, id.toString()).apply();
        }
    }

    /** The registration id, or "" before the device was first registered by init(). */
    public static String getRegistrationID(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_ID, "");
    }
}
