// Stand-in for the Baidu search SDK's PoiSearch: finds the places of the stand-ins' small place
// list (Places) whose name or address contains the keyword, within the city asked, and answers
// through the listener on the main thread.
package com.baidu.mapapi.search.poi;

import com.baidu.mapapi.search.Places;
import com.baidu.mapapi.search.SearchThread;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.ArrayList;
import java.util.List;

public class PoiSearch {
    private OnGetPoiSearchResultListener listener;

    private PoiSearch() {
    }

    public static PoiSearch newInstance() {
        return new PoiSearch();
    }

    public void setOnGetPoiSearchResultListener(OnGetPoiSearchResultListener listener) {
        this.listener = listener;
    }

    public boolean searchInCity(PoiCitySearchOption option) {
        if (option == null || option.keyword == null) return false;
        String keyword = option.keyword.trim();
        List<PoiInfo> found = new ArrayList<>();
        if (!keyword.isEmpty()) {
            for (Places.Place p : Places.all()) {
                if (!p.inCity(option.city)) continue;
                if (p.name.contains(keyword) || p.address.contains(keyword)) {
                    PoiInfo info = new PoiInfo();
                    info.name = p.name;
                    info.address = p.address;
                    info.location = p.location;
                    found.add(info);
                }
            }
        }
        int capacity = option.pageCapacity > 0 ? option.pageCapacity : 10;
        int from = Math.max(0, option.pageNum) * capacity;
        final PoiResult result = new PoiResult();
        if (from < found.size()) {
            result.error = SearchResult.ERRORNO.NO_ERROR;
            result.allPoi = new ArrayList<>(found.subList(from, Math.min(found.size(), from + capacity)));
        }
        SearchThread.post(() -> {
            if (listener != null) listener.onGetPoiResult(result);
        });
        return true;
    }
}
