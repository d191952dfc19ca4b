// Stand-in for the Baidu map SDK's MarkerOptions: position, picture and behaviour of a marker.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public final class MarkerOptions extends OverlayOptions {
    LatLng position;
    BitmapDescriptor icon;
    boolean draggable;
    MarkerAnimateType animateType = MarkerAnimateType.none;

    public enum MarkerAnimateType {
        none,
        grow
    }

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public MarkerOptions draggable(boolean draggable) {
        this.draggable = draggable;
        return this;
    }

    /** The stand-in map draws markers at once; the animation is only kept. */
    public MarkerOptions animateType(MarkerAnimateType type) {
        this.animateType = type;
        return this;
    }

    @Override
    Overlay create(BaiduMap map) {
        return new Marker(map, this);
    }
}
