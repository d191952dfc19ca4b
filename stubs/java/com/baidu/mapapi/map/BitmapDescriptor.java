// Stand-in for the Baidu map SDK's BitmapDescriptor: the picture of a marker, kept as the
// drawable resource the MapView draws.
package com.baidu.mapapi.map;

public final class BitmapDescriptor {
    final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
