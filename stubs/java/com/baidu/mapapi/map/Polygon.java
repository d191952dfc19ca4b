// Stand-in for the Baidu map SDK's Polygon: a filled, outlined area drawn on the map.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public final class Polygon extends Overlay {
    final List<LatLng> points;
    final Stroke stroke;
    final int fillColor;

    Polygon(BaiduMap map, PolygonOptions options) {
        super(map);
        points = new ArrayList<>(options.points);
        stroke = options.stroke;
        fillColor = options.fillColor;
    }
}
