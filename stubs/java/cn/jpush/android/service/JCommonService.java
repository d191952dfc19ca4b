// Stand-in for the JPush SDK's JCommonService: the service an app extends and declares so the
// push SDK can run in its process; the stand-in offers no binding and does nothing else.
package cn.jpush.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class JCommonService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
