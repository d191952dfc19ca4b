// Stand-in for the Baidu map SDK's BaiduMap: the state of one MapView (centre, zoom, map type,
// overlays, my-location dot). Setting the status tells the status-change listener on the main
// thread (start, change, finish), as the real map does once it has moved; so does dragging the
// stand-in map with a finger.
package com.baidu.mapapi.map;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BaiduMap {

    public interface OnMapStatusChangeListener {
        void onMapStatusChangeStart(MapStatus status);

        void onMapStatusChangeStart(MapStatus status, int reason);

        void onMapStatusChange(MapStatus status);

        void onMapStatusChangeFinish(MapStatus status);
    }

    private static final int REASON_GESTURE = 1;
    private static final int REASON_API = 2;

    private final MapView view;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<Overlay> overlays = new ArrayList<>();
    private MapStatus status = new MapStatus(new LatLng(39.914935, 116.403119), 12f);
    private OnMapStatusChangeListener statusListener;
    private int mapType = 1;
    private boolean mapPoiShown = true;
    private boolean myLocationEnabled;
    private MyLocationData myLocationData;

    BaiduMap(MapView view) {
        this.view = view;
    }

    public MapStatus getMapStatus() {
        return status;
    }

    public void setMapStatus(MapStatusUpdate update) {
        applyFromApi(update);
    }

    /** The stand-in map jumps at once; the listener hears of it as of any other change. */
    public void animateMapStatus(MapStatusUpdate update) {
        applyFromApi(update);
    }

    private void applyFromApi(MapStatusUpdate update) {
        if (update == null) return;
        status = update.applyTo(status);
        changed();
        final MapStatus now = status;
        main.post(() -> {
            OnMapStatusChangeListener l = statusListener;
            if (l == null) return;
            l.onMapStatusChangeStart(now);
            l.onMapStatusChangeStart(now, REASON_API);
            l.onMapStatusChange(now);
            l.onMapStatusChangeFinish(now);
        });
    }

    void gestureStart() {
        OnMapStatusChangeListener l = statusListener;
        if (l == null) return;
        l.onMapStatusChangeStart(status);
        l.onMapStatusChangeStart(status, REASON_GESTURE);
    }

    void gestureMove(LatLng target) {
        status = new MapStatus(target, status.zoom);
        changed();
        if (statusListener != null) statusListener.onMapStatusChange(status);
    }

    void gestureEnd() {
        if (statusListener != null) statusListener.onMapStatusChangeFinish(status);
    }

    public void setOnMapStatusChangeListener(OnMapStatusChangeListener listener) {
        this.statusListener = listener;
    }

    /** Shows or hides the base map's place labels. */
    public void showMapPoi(boolean show) {
        mapPoiShown = show;
        changed();
    }

    boolean isMapPoiShown() {
        return mapPoiShown;
    }

    public int getMapType() {
        return mapType;
    }

    /** 1 normal, 2 satellite, 3 blank: the stand-in draws the normal map for every type. */
    public void setMapType(int type) {
        mapType = type;
        changed();
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
        changed();
    }

    public void setMyLocationData(MyLocationData data) {
        myLocationData = data;
        changed();
    }

    MyLocationData getMyLocationData() {
        return myLocationData;
    }

    public Overlay addOverlay(OverlayOptions options) {
        Overlay overlay = options.create(this);
        overlays.add(overlay);
        changed();
        return overlay;
    }

    void removeOverlay(Overlay overlay) {
        overlays.remove(overlay);
        changed();
    }

    /** The overlays on the map, oldest first. */
    List<Overlay> overlays() {
        return Collections.unmodifiableList(overlays);
    }

    void changed() {
        view.postInvalidate();
    }
}
