// Stand-in for the JPush SDK's JPushMessageReceiver: the receiver an app extends to get push
// events; no push server is reached, so the stand-in only logs what it is sent.
package cn.jpush.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public abstract class JPushMessageReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("JPush", "push event: " + intent);
    }
}
