// Stand-in for the Meiqia SDK's MQConfig: no customer-service server is reached; init() gives
// this device a client id (random, made once and kept in SharedPreferences) and reports it on
// the main thread, or reports a failure for a blank app key.
package com.meiqia.meiqiasdk.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.meiqia.core.callback.OnInitCallback;

import java.util.UUID;

public class MQConfig {
    private static final String PREFS = "meiqia_standin";

    public static void init(Context context, String appKey, final OnInitCallback callback) {
        Handler main = new Handler(Looper.getMainLooper());
        if (appKey == null || appKey.trim().isEmpty()) {
            if (callback != null) main.post(() -> callback.onFailure(400, "app key is empty"));
            return;
        }
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString("client_id", "");
        if (id.isEmpty()) {
            id = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("client_id", id).apply();
        }
        final String clientId = id;
        if (callback != null) main.post(() -> callback.onSuccess(clientId));
    }
}
