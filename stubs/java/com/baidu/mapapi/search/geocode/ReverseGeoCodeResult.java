// Stand-in for the Baidu search SDK's ReverseGeoCodeResult: what lies at a point: the formatted
// address of the nearest place, a short description ("X附近N米"), the address parts, and the
// places around it sorted by distance.
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.List;

public class ReverseGeoCodeResult extends SearchResult {
    LatLng location;
    String address;
    String sematicDescription;
    AddressComponent addressDetail;
    List<PoiInfo> poiList;

    /** Parts of the address. */
    public static class AddressComponent {
        public String province;
        public String city;
        public String district;
        public String street;
        public int adcode;

        @Override
        public String toString() {
            return province + city + district + street + " (" + adcode + ")";
        }
    }

    /** The point that was asked about. */
    public LatLng getLocation() {
        return location;
    }

    public String getAddress() {
        return address;
    }

    public String getSematicDescription() {
        return sematicDescription;
    }

    public AddressComponent getAddressDetail() {
        return addressDetail;
    }

    public int getAdcode() {
        return addressDetail == null ? 0 : addressDetail.adcode;
    }

    /** Places near the point, nearest first; a list the caller may change. */
    public List<PoiInfo> getPoiList() {
        return poiList;
    }

    @Override
    public String toString() {
        return "ReverseGeoCodeResult{error=" + error + ", address=" + address + ", sematicDescription="
                + sematicDescription + ", location=" + location + ", poiList=" + poiList + "}";
    }
}
