// Stand-in for the Baidu search SDK's GeoCoder: geocodes and reverse geocodes against the small
// place list of the stand-ins (Places), answering through the listener on the main thread.
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.Places;
import com.baidu.mapapi.search.SearchThread;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.ArrayList;
import java.util.List;

public class GeoCoder {
    /** Places this close to the point are listed in a reverse geocoding result. */
    private static final double POI_RADIUS_METRES = 1000;
    /** With no place this close, reverse geocoding finds nothing. */
    private static final double MAX_NEAREST_METRES = 100000;

    private OnGetGeoCoderResultListener listener;
    private boolean destroyed;

    private GeoCoder() {
    }

    public static GeoCoder newInstance() {
        return new GeoCoder();
    }

    public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
        this.listener = listener;
    }

    /** Finds the place whose name or address matches the option's address, within its city. */
    public boolean geocode(GeoCodeOption option) {
        if (destroyed || option == null || option.address == null) return false;
        final GeoCodeResult result = new GeoCodeResult();
        String wanted = option.address.trim();
        if (!wanted.isEmpty()) {
            for (Places.Place p : Places.all()) {
                if (!p.inCity(option.city)) continue;
                if (p.name.contains(wanted) || p.address.contains(wanted) || p.fullAddress().contains(wanted)
                        || wanted.contains(p.name) || wanted.contains(p.address)) {
                    result.error = SearchResult.ERRORNO.NO_ERROR;
                    result.location = p.location;
                    result.address = p.fullAddress();
                    break;
                }
            }
        }
        SearchThread.post(() -> {
            if (!destroyed && listener != null) listener.onGetGeoCodeResult(result);
        });
        return true;
    }

    /** Describes the point by the nearest place and lists the places around it. */
    public boolean reverseGeoCode(ReverseGeoCodeOption option) {
        if (destroyed || option == null || option.location == null) return false;
        final ReverseGeoCodeResult result = new ReverseGeoCodeResult();
        LatLng point = option.location;
        result.location = point;
        List<Places.Place> sorted = Places.byDistance(point);
        if (!sorted.isEmpty() && Places.distance(point, sorted.get(0).location) <= MAX_NEAREST_METRES) {
            Places.Place nearest = sorted.get(0);
            result.error = SearchResult.ERRORNO.NO_ERROR;
            result.address = nearest.fullAddress();
            result.sematicDescription = nearest.name + "附近" + Math.round(Places.distance(point, nearest.location)) + "米";
            ReverseGeoCodeResult.AddressComponent detail = new ReverseGeoCodeResult.AddressComponent();
            detail.province = nearest.province;
            detail.city = nearest.city;
            detail.district = nearest.district;
            detail.street = nearest.address.startsWith(nearest.district)
                    ? nearest.address.substring(nearest.district.length()) : nearest.address;
            detail.adcode = Integer.parseInt(nearest.adCode);
            result.addressDetail = detail;
            List<PoiInfo> pois = new ArrayList<>();
            for (Places.Place p : sorted) {
                if (Places.distance(point, p.location) > POI_RADIUS_METRES) break;
                PoiInfo info = new PoiInfo();
                info.name = p.name;
                info.address = p.address;
                info.location = p.location;
                pois.add(info);
            }
            result.poiList = pois;
        }
        SearchThread.post(() -> {
            if (!destroyed && listener != null) listener.onGetReverseGeoCodeResult(result);
        });
        return true;
    }

    /** Answers still on their way are dropped. */
    public void destroy() {
        destroyed = true;
        listener = null;
    }
}
