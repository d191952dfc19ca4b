// Stand-in for the Baidu search SDK's PoiIndoorResult: the result of an indoor place search (the stand-in never makes one).
package com.baidu.mapapi.search.poi;

import com.baidu.mapapi.search.core.SearchResult;

public class PoiIndoorResult extends SearchResult {
}
