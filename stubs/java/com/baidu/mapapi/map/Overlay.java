// Stand-in for the Baidu map SDK's Overlay: something drawn on the map (marker, polygon) that
// can be taken off it again.
package com.baidu.mapapi.map;

public abstract class Overlay {
    BaiduMap map;

    Overlay(BaiduMap map) {
        this.map = map;
    }

    public void remove() {
        if (map != null) {
            map.removeOverlay(this);
            map = null;
        }
    }
}
