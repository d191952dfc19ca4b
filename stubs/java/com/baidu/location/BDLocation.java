// Stand-in for the Baidu location SDK's BDLocation: one location fix: position (bd09ll),
// accuracy radius, heading, and (when asked for) the district code and the places nearby.
package com.baidu.location;

import java.util.List;

public class BDLocation {
    double latitude;
    double longitude;
    float radius;
    float direction = -1f;
    String adCode;
    List<String> poiList;

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /** Accuracy in metres. */
    public float getRadius() {
        return radius;
    }

    /** Heading in degrees, -1 when unknown. */
    public float getDirection() {
        return direction;
    }

    /** District code such as 350702; null unless the address was asked for. */
    public String getAdCode() {
        return adCode;
    }

    /** Names of the places nearby, nearest first; null unless they were asked for. */
    public List<String> getPoiList() {
        return poiList;
    }

    @Override
    public String toString() {
        return "BDLocation{latitude=" + latitude + ", longitude=" + longitude + ", radius=" + radius
                + ", adCode=" + adCode + ", poiList=" + poiList + "}";
    }
}
