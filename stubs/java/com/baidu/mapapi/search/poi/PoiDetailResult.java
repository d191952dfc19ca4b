// Stand-in for the Baidu search SDK's PoiDetailResult: the result of a place-detail search (the stand-in never makes one).
package com.baidu.mapapi.search.poi;

import com.baidu.mapapi.search.core.SearchResult;

public class PoiDetailResult extends SearchResult {
}
