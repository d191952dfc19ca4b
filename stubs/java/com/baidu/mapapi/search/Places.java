// Stand-in data for the Baidu search and location SDKs: loads the small place list (places.txt
// beside this class on the class path) that the stand-in PoiSearch, GeoCoder and LocationClient
// search, and measures distances between points.
package com.baidu.mapapi.search;

import com.baidu.mapapi.model.LatLng;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Places {

    /** One place of the list. */
    public static final class Place {
        public final String name;
        public final String address;
        public final String province;
        public final String city;
        public final String district;
        public final String adCode;
        public final LatLng location;

        Place(String[] f) {
            name = f[0];
            address = f[1];
            province = f[2];
            city = f[3];
            district = f[4];
            adCode = f[5];
            location = new LatLng(Double.parseDouble(f[6]), Double.parseDouble(f[7]));
        }

        /** Province, city and street address in one line, e.g. 福建省南平市延平区滨江中路88号. */
        public String fullAddress() {
            return province + city + address;
        }

        /** True if the city given (e.g. 南平 or 南平市) names this place's city; a blank city matches all. */
        public boolean inCity(String wanted) {
            if (wanted == null || wanted.trim().isEmpty()) return true;
            String w = wanted.trim();
            return city.contains(w) || w.contains(city) || district.contains(w);
        }
    }

    private static List<Place> places;

    private Places() {
    }

    /** Every place, in file order. */
    public static synchronized List<Place> all() {
        if (places == null) {
            List<Place> list = new ArrayList<>();
            InputStream in = Places.class.getResourceAsStream("places.txt");
            if (in != null) {
                try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = r.readLine()) != null) {
                        if (line.trim().isEmpty() || line.startsWith("#")) continue;
                        String[] f = line.split("\t");
                        if (f.length >= 8) list.add(new Place(f));
                    }
                } catch (IOException | NumberFormatException e) {
                    android.util.Log.w("Places", "place list unreadable", e);
                }
            }
            places = Collections.unmodifiableList(list);
        }
        return places;
    }

    /** The first place of the list, or null if the list is empty. */
    public static Place first() {
        List<Place> list = all();
        return list.isEmpty() ? null : list.get(0);
    }

    /** Places sorted by their distance to the point, nearest first. */
    public static List<Place> byDistance(final LatLng point) {
        List<Place> list = new ArrayList<>(all());
        Collections.sort(list, (a, b) -> Double.compare(distance(point, a.location), distance(point, b.location)));
        return list;
    }

    /** Great-circle distance in metres. */
    public static double distance(LatLng a, LatLng b) {
        double r = 6371000.0;
        double p1 = Math.toRadians(a.latitude);
        double p2 = Math.toRadians(b.latitude);
        double dp = p2 - p1;
        double dl = Math.toRadians(b.longitude - a.longitude);
        double h = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * r * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h));
    }
}
