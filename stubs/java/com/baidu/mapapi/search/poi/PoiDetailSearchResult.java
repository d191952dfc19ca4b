// Stand-in for the Baidu search SDK's PoiDetailSearchResult: the result of a place-detail search by uid (the stand-in never makes one).
package com.baidu.mapapi.search.poi;

import com.baidu.mapapi.search.core.SearchResult;

public class PoiDetailSearchResult extends SearchResult {
}
