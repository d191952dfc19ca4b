// Stand-in for the Baidu location SDK's LocationClient: the phone stands at a fixed place, the
// first place of the stand-ins' place list (com.baidu.mapapi.search.Places). start() and
// requestLocation() report it to the registered listeners on the main thread; with a scan span
// of 1000 ms or more it is reported again every span until stop().
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.search.Places;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<BDAbstractLocationListener> listeners = new ArrayList<>();
    private LocationClientOption option = new LocationClientOption();
    private boolean started;
    private boolean fixPending;

    public LocationClient(Context context) {
    }

    public void setLocOption(LocationClientOption option) {
        if (option != null) this.option = option;
    }

    public void registerLocationListener(BDAbstractLocationListener listener) {
        if (listener != null && !listeners.contains(listener)) listeners.add(listener);
    }

    public void start() {
        if (started) return;
        started = true;
        scheduleFix(0);
    }

    /** Fixes not yet delivered are dropped. */
    public void stop() {
        started = false;
        fixPending = false;
        main.removeCallbacksAndMessages(null);
    }

    public void restart() {
        stop();
        start();
    }

    /** 0 when a fix is on its way, 1 when the client is not started. */
    public int requestLocation() {
        if (!started) return 1;
        scheduleFix(0);
        return 0;
    }

    // Requests made while a fix is on its way share that fix.
    private void scheduleFix(long delay) {
        if (fixPending) return;
        fixPending = true;
        main.postDelayed(() -> {
            fixPending = false;
            if (!started) return;
            BDLocation location = locate();
            for (BDAbstractLocationListener l : new ArrayList<>(listeners)) {
                if (!started) break;
                l.onReceiveLocation(location);
            }
            if (started && option.getScanSpan() >= 1000) scheduleFix(option.getScanSpan());
        }, delay);
    }

    private BDLocation locate() {
        BDLocation location = new BDLocation();
        Places.Place here = Places.first();
        if (here == null) return location;
        location.latitude = here.location.latitude;
        location.longitude = here.location.longitude;
        location.radius = 30f;
        if (option.needAddress) location.adCode = here.adCode;
        if (option.needLocationPoiList) {
            List<String> names = new ArrayList<>();
            for (Places.Place p : Places.byDistance(here.location)) {
                if (Places.distance(here.location, p.location) > 1000) break;
                names.add(p.name);
            }
            location.poiList = names;
        }
        return location;
    }
}
