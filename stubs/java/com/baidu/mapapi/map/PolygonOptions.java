// Stand-in for the Baidu map SDK's PolygonOptions: corners, outline and fill of a polygon.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public final class PolygonOptions extends OverlayOptions {
    List<LatLng> points = new ArrayList<>();
    Stroke stroke;
    int fillColor = 0xFF000000;

    /**
     * Keeps any list without checks; the SDK rejects fewer than three points.
     */
    public PolygonOptions points(List<LatLng> points) {
        this.points = points;
        return this;
    }

    public PolygonOptions stroke(Stroke stroke) {
        this.stroke = stroke;
        return this;
    }

    public PolygonOptions fillColor(int color) {
        this.fillColor = color;
        return this;
    }

    @Override
    Overlay create(BaiduMap map) {
        return new Polygon(map, this);
    }
}
