/*
 * MapHelper drives a Baidu MapView for picking an address: it sets the map up, keeps a centre
 * marker pinned to the map's target, and turns finished pans into reverse geocodes. Each reverse
 * geocode result is filtered to the POIs inside the configured area polygons and passed to the
 * caller. The same result then decides which green POI markers stay, go or are added, reconciled
 * by POI name against poiMarkerMap. Forward geocode and keyword POI search results go straight to
 * the caller's lambdas. Lifecycle callbacks only reach the MapView if an owner registers this
 * observer, and the companion holds ray-casting point-in-polygon tests.
 */
package com.priririx.dapei.activity.addressselect

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.baidu.location.BDLocation
import com.baidu.mapapi.map.BaiduMap
import com.baidu.mapapi.map.BaiduMap.OnMapStatusChangeListener
import com.baidu.mapapi.map.BitmapDescriptorFactory
import com.baidu.mapapi.map.MapStatus
import com.baidu.mapapi.map.MapStatusUpdateFactory
import com.baidu.mapapi.map.MapView
import com.baidu.mapapi.map.Marker
import com.baidu.mapapi.map.MarkerOptions
import com.baidu.mapapi.map.MyLocationData
import com.baidu.mapapi.map.PolygonOptions
import com.baidu.mapapi.map.Stroke
import com.baidu.mapapi.model.LatLng
import com.baidu.mapapi.search.core.PoiInfo
import com.baidu.mapapi.search.core.SearchResult
import com.baidu.mapapi.search.geocode.GeoCodeOption
import com.baidu.mapapi.search.geocode.GeoCodeResult
import com.baidu.mapapi.search.geocode.GeoCoder
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult
import com.baidu.mapapi.search.poi.OnGetPoiSearchResultListener
import com.baidu.mapapi.search.poi.PoiCitySearchOption
import com.baidu.mapapi.search.poi.PoiDetailResult
import com.baidu.mapapi.search.poi.PoiDetailSearchResult
import com.baidu.mapapi.search.poi.PoiIndoorResult
import com.baidu.mapapi.search.poi.PoiResult
import com.baidu.mapapi.search.poi.PoiSearch
import com.priririx.dapei.R
import com.priririx.dapei.bean.dto.PointBean
import tech.pririnor.common.util.LogUtils
import tech.pririnor.common.util.WidgetUtils
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

class MapHelper(mapView: MapView) : LifecycleObserver {
    private val mapView: MapView
    private val baiduMap: BaiduMap
    /**
     * Holds the POI markers now on the map, keyed by POI name, so one entry exists per name.
     */
    private val poiMarkerMap: MutableMap<String, Marker>
    /**
     * Scratch map used only inside the reverse geocode callback to carry kept markers; it is empty
     * between callbacks.
     */
    private val poiMarkerMapTemp: MutableMap<String, Marker>
    private val mapStatusChangeListener: OnMapStatusChangeListener
    private val geoCoder: GeoCoder
    private val geoListener: OnGetGeoCoderResultListener
    private val poiSearch: PoiSearch
    private val poiSearchListener: OnGetPoiSearchResultListener
    /**
     * Assigned by initCenterMarker during init, before any listener is registered, so
     * changeCenterMarker can rely on it.
     */
    private lateinit var centerMarker: Marker
    /**
     * Null means no area is set, and then every reverse geocode POI is dropped. Otherwise a POI is
     * kept if it lies in any one of the polygons.
     */
    private var areaList: List<List<PointBean>>? = null
    /**
     * Reused for every POI in the area filter, so one object serves all point-in-polygon checks.
     * It is assigned last in init and read only by the reverse geocode callback.
     */
    private val tempPointBean: PointBean
    private var mapChangeListener: ((MapStatus) -> Unit)? = null
    private var getGeoCodeResultListener: ((GeoCodeResult?) -> Unit)? = null
    private var getGeoCodeReverseResultListener: ((ReverseGeoCodeResult) -> Unit)? = null
    private var getPoiSearchResultListener: ((PoiResult) -> Unit)? = null

    init {
        this.mapView = mapView
        baiduMap = mapView.map
        poiMarkerMap = LinkedHashMap()
        poiMarkerMapTemp = LinkedHashMap()
        mapStatusChangeListener = obtainMapChangeListener()
        geoCoder = GeoCoder.newInstance()
        geoListener = obtainGeoListener()
        poiSearch = PoiSearch.newInstance()
        poiSearchListener = obtainOnGetPoiSearchResultListener()
        initCenterMarker()
        changeMapType(1)
        enableLocationMap()
        baiduMap.setMapStatus(MapStatusUpdateFactory.zoomTo(18f))
        baiduMap.showMapPoi(true) //开启底图标注
        baiduMap.setOnMapStatusChangeListener(mapStatusChangeListener)
        geoCoder.setOnGetGeoCodeResultListener(geoListener)
        poiSearch.setOnGetPoiSearchResultListener(poiSearchListener)

        // 初始化参数
        tempPointBean = PointBean(0.0, 0.0)
    }

    private fun obtainMapChangeListener(): OnMapStatusChangeListener {
        return object : OnMapStatusChangeListener {
            override fun onMapStatusChangeStart(status: MapStatus?) {}

            override fun onMapStatusChangeStart(status: MapStatus?, reason: Int) {}

            /**
             * Fires repeatedly while the map moves, so the centre marker follows the target during
             * the gesture and not just at its end.
             */
            override fun onMapStatusChange(status: MapStatus) {
                val target = status.target
                changeCenterMarker(target)
            }

            /**
             * Runs once per finished movement, so only the final target is reverse geocoded.
             */
            override fun onMapStatusChangeFinish(status: MapStatus) {
                LogUtils.logd(status.toString())
                val target = status.target
                reverseGeoCode(target)
                mapChangeListener?.invoke(status)
            }
        }
    }

    private fun obtainGeoListener(): OnGetGeoCoderResultListener {
        return object : OnGetGeoCoderResultListener {
            override fun onGetGeoCodeResult(result: GeoCodeResult?) {
                LogUtils.logi(result.toString())
                // A null result gives a null error, which differs from NO_ERROR, so null also
                // returns here and the caller's lambda never gets null.
                if (result?.error != SearchResult.ERRORNO.NO_ERROR) {
                    return
                }
                getGeoCodeResultListener?.invoke(result)
            }

            override fun onGetReverseGeoCodeResult(result: ReverseGeoCodeResult?) {
                if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
                    return
                }
                // With no POI list the method returns early, leaving the existing markers and
                // skipping the caller's lambda.
                val poiList = result.poiList ?: return
                // With no area the list is emptied, so the caller gets no POIs and every existing
                // marker is removed below.
                if (areaList == null) {
                    poiList.clear()
                } else {
                    val iterator = poiList.iterator()
                    while (iterator.hasNext()) {
                        val item = iterator.next()
                        tempPointBean.latitude = item.location.latitude
                        tempPointBean.longitude = item.location.longitude
                        // Filtering edits result.poiList in place, so the caller sees only in-area
                        // POIs.
                        if (!checkPathsContainPoint(areaList!!, tempPointBean)) {
                            iterator.remove()
                        }
                    }
                }
                // Runs before the next loop, which removes already-marked POIs from the same list.
                // The caller therefore sees the full filtered set, but a kept reference to that
                // list shrinks afterwards.
                getGeoCodeReverseResultListener?.invoke(result)

                // Reconciliation by name, for example existing markers {A, B} and new list [B, C].
                // Here B moves to temp and leaves the list, the loop below removes A's marker, the
                // map becomes {B}, and only C gets a new marker, giving {B, C}.
                val iterator = poiList.iterator()
                while (iterator.hasNext()) {
                    val poi = iterator.next()
                    if (poiMarkerMap.containsKey(poi.name)) {
                        poiMarkerMapTemp[poi.name] = poiMarkerMap[poi.name]!!
                        poiMarkerMap.remove(poi.name)
                        iterator.remove()
                    }
                }

                // Whatever is left in poiMarkerMap had no match in the new list, so those overlays
                // are taken off the map.
                for (marker in poiMarkerMap) {
                    val value = marker.value
                    value.remove()
                }
                poiMarkerMap.clear()
                poiMarkerMap.putAll(poiMarkerMapTemp)
                poiMarkerMapTemp.clear()

                for (poi in poiList) {
                    addPoiMarker(poi)
                }
            }
        }
    }

    private fun obtainOnGetPoiSearchResultListener(): OnGetPoiSearchResultListener {
        return object : OnGetPoiSearchResultListener {
            override fun onGetPoiResult(result: PoiResult?) {
                // A null result or a null allPoi is not reported, so searches with no POIs never
                // reach the caller.
                if (result?.allPoi == null) return
                getPoiSearchResultListener?.invoke(result)
            }

            override fun onGetPoiIndoorResult(result: PoiIndoorResult?) {
            }

            override fun onGetPoiDetailResult(result: PoiDetailResult?) {
            }

            override fun onGetPoiDetailResult(result: PoiDetailSearchResult?) {
            }
        }
    }

    private fun initCenterMarker() {
        val bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.location_center)
        val markerOptions = MarkerOptions()
        // The marker starts at 0,0 and is moved only when changeCenterMarker runs on a map status
        // change.
        markerOptions.position(LatLng(0.0, 0.0))
        markerOptions.icon(bitmapDescriptor)
        markerOptions.draggable(false)
        centerMarker = baiduMap.addOverlay(markerOptions) as Marker
    }

    private fun changeMapType(targetType: Int) {
        baiduMap.mapType = targetType
    }

    private fun enableLocationMap() {
        baiduMap.isMyLocationEnabled = true
    }

    fun setOnMapChangeListener(listener: (MapStatus) -> Unit) {
        mapChangeListener = listener
    }

    fun setOnGetGeoCodeResultListener(listener: (GeoCodeResult?) -> Unit) {
        getGeoCodeResultListener = listener
    }

    fun setOnGetGeoCodeReverseResultListener(listener: (ReverseGeoCodeResult) -> Unit) {
        getGeoCodeReverseResultListener = listener
    }

    fun setOnGetPoiSearchResultListener(listener: (PoiResult) -> Unit) {
        getPoiSearchResultListener = listener
    }

    /**
     * Asynchronous; the result arrives through geoListener and then getGeoCodeResultListener.
     */
    fun geocode(name: String, city: String) {
        geoCoder.geocode(GeoCodeOption().address(name).city(city))
    }

    /**
     * Asynchronous; the result is filtered and drawn by onGetReverseGeoCodeResult.
     */
    fun reverseGeoCode(location: LatLng) {
        geoCoder.reverseGeoCode(ReverseGeoCodeOption().location(location))
    }

    /**
     * Requests only the first page of at most 20 POIs; results arrive through poiSearchListener.
     */
    fun searchPoi(keyword: String, city: String) {
        poiSearch.searchInCity(
            PoiCitySearchOption()
                .city(city)
                .keyword(keyword)
                .pageNum(0)
                .pageCapacity(20)
        )
    }

    /**
     * Each call adds a new overlay and records it under the POI's name so later reverse geocodes
     * can keep or remove it.
     */
    private fun addPoiMarker(poi: PoiInfo) {
        val bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.location_poi_green)
        val optionPoi = MarkerOptions()
        val location = poi.location
        LogUtils.logd("${poi.name}, location: ${location.latitude}, ${location.longitude}")
        optionPoi.position(location)
        optionPoi.icon(bitmapDescriptor)
        optionPoi.draggable(false)
        optionPoi.animateType(MarkerOptions.MarkerAnimateType.grow)
        val marker = baiduMap.addOverlay(optionPoi) as Marker
        poiMarkerMap[poi.name] = marker
    }

    private fun clearPoiMarker() {
        for (marker in poiMarkerMap) {
            marker.value.remove()
        }
        poiMarkerMap.clear()
    }

    /**
     * Updates the location dot with accuracy and direction, then recentres the map on that
     * position.
     */
    fun setLocation(location: BDLocation) {
        val myLocation = MyLocationData.Builder()
            .accuracy(location.radius)
            .direction(location.direction)
            .latitude(location.latitude)
            .longitude(location.longitude)
            .build()

        baiduMap.setMyLocationData(myLocation)

        val status = MapStatus.Builder()
        status.target(LatLng(location.latitude, location.longitude))
        baiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(status.build()))
    }

    /**
     * Recentres only; unlike the BDLocation overload it leaves the location dot unchanged.
     */
    fun setLocation(location: LatLng) {
        val status = MapStatus.Builder()
        status.target(LatLng(location.latitude, location.longitude))
        baiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(status.build()))
    }

    fun changeCenterMarker(location: LatLng) {
        centerMarker.position = location
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun onResume() {
        mapView.onResume()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    fun onPause() {
        mapView.onPause()
    }

    /**
     * Also tears down the geocoder, so later geocode or reverseGeoCode calls are not expected
     * after this.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy() {
        mapView.onDestroy()
        geoCoder.destroy()
    }

    /**
     * Takes effect at the next reverse geocode result; markers already drawn are not rechecked
     * until then.
     */
    fun setAreaList(areaList: List<List<PointBean>>?) {
        this.areaList = areaList;
    }

    /**
     * Each call adds a separate polygon overlay with a 5-pixel green stroke. It is not stored and
     * is not tied to areaList.
     */
    fun drawArea(points: List<PointBean>) {
        val latLngList = mutableListOf<LatLng>()
        for (item in points) {
            latLngList.add(LatLng(item.latitude, item.longitude))
        }
        val polygonOption: PolygonOptions = PolygonOptions().points(latLngList)
            .stroke(Stroke(5, WidgetUtils.getColor(mapView.context, R.color.green)))
            .fillColor(WidgetUtils.getColor(mapView.context, R.color.green25percent))
        baiduMap.addOverlay(polygonOption)
    }

    companion object {
        /**
         * Ray casting: second is the band axis and first the ray axis, and the ray runs toward
         * smaller first values. For a square (0,0),(2,0),(2,2),(0,2) and point (1,1), only edge
         * (0,2)-(0,0) passes every test, so the count is 1, which is odd, and the point is inside.
         */
        fun checkPathContainPoint(points: List<Pair<Double, Double>>, point: Pair<Double, Double>): Boolean {
            val n = points.size
            var intersectCount = 0 // 用来记录交点的个数

            for (i in 0 until n) {
                val vertex1 = points[i]
                val vertex2 = points[(i + 1) % points.size]

                // An edge whose second-coordinate span excludes the point cannot cross the ray.
                if (point.second < min(vertex1.second, vertex2.second)
                    || point.second > max(vertex1.second, vertex2.second)
                ) {
                    continue
                }

                // If the point is at or beyond the smaller end of the edge's first span, the ray
                // heading toward smaller values cannot reach the edge.
                if (point.first <= min(vertex1.first, vertex2.first)) {
                    continue
                }

                // Vertices with equal first would make isRightToLine divide zero by zero, so such
                // an edge counts directly once it passes the span checks.
                val horizontalLine = vertex1.first == vertex2.first
                if (!horizontalLine && !isRightToLine(point, vertex1, vertex2)) {
                    continue
                }

                intersectCount++
            }

            return intersectCount % 2 == 1
        }

        /**
         * True if any path contains the point; an empty paths list, or only empty paths, gives
         * false.
         */
        fun checkPathsContainPoint(paths: List<List<PointBean>>, point: PointBean): Boolean {
            for (path in paths) {
                if (checkPathContainPoint(path, point)) {
                    return true
                }
            }
            return false
        }

        /**
         * Same ray cast with longitude as the band axis and latitude as the ray axis. There is no
         * equal-latitude shortcut, so an equal-latitude edge gives an infinite m2 in isRightToLine
         * and counts, unless its vertices coincide and give NaN.
         */
        fun checkPathContainPoint(points: List<PointBean>, point: PointBean): Boolean {
            val n = points.size
            var intersectCount = 0 // 用来记录交点的个数

            for (i in 0 until n) {
                val vertex1 = points[i]
                val vertex2 = points[(i + 1) % points.size]

                if (point.longitude < minOf(vertex1.longitude, vertex2.longitude)
                    || point.longitude > maxOf(vertex1.longitude, vertex2.longitude)
                ) {
                    continue
                }

                if (point.latitude <= minOf(vertex1.latitude, vertex2.latitude)) {
                    continue
                }

                if (!isRightToLine(point, vertex1, vertex2)) {
                    continue
                }

                intersectCount++
            }

            return intersectCount % 2 == 1
        }

        /**
         * Identical logic to the PointBean overload, applied to LatLng vertices.
         */
        fun checkPathContainPoint(points: List<LatLng>, point: LatLng): Boolean {
            val n = points.size
            var intersectCount = 0 // 用来记录交点的个数

            for (i in 0 until n) {
                val vertex1 = points[i]
                val vertex2 = points[(i + 1) % points.size]

                if (point.longitude < minOf(vertex1.longitude, vertex2.longitude)
                    || point.longitude > maxOf(vertex1.longitude, vertex2.longitude)
                ) {
                    continue
                }

                if (point.latitude <= minOf(vertex1.latitude, vertex2.latitude)) {
                    continue
                }

                if (!isRightToLine(point, vertex1, vertex2)) {
                    continue
                }

                intersectCount++
            }

            return intersectCount % 2 == 1
        }

        /**
         * lu is the vertex with the smaller first. The function compares absolute slopes from lu
         * to the point and from lu to the other vertex, and is true when the edge is steeper.
         * Signs are ignored, and a point sharing lu's first gives an infinite or NaN m1, so the
         * result is false.
         */
        fun isRightToLine(point: Pair<Double, Double>, p1: Pair<Double, Double>, p2: Pair<Double, Double>): Boolean {
            val lu = if (p1.first > p2.first) p2 else p1
            val ru = if (p1.first > p2.first) p1 else p2
            val m1 = (point.second - lu.second) / (point.first - lu.first)
            val m2 = (ru.second - lu.second) / (ru.first - lu.first)
            return abs(m2) > abs(m1)
        }

        /**
         * Same slope comparison with latitude as the run and longitude as the rise.
         */
        fun isRightToLine(point: PointBean, p1: PointBean, p2: PointBean): Boolean {
            val lu = if (p1.latitude > p2.latitude) p2 else p1
            val ru = if (p1.latitude > p2.latitude) p1 else p2
            val m1 = (point.longitude - lu.longitude) / (point.latitude - lu.latitude)
            val m2 = (ru.longitude - lu.longitude) / (ru.latitude - lu.latitude)
            return abs(m2) > abs(m1)
        }

        /**
         * LatLng twin of the PointBean version, with the same latitude-as-run convention.
         */
        fun isRightToLine(point: LatLng, p1: LatLng, p2: LatLng): Boolean {
            val lu = if (p1.latitude > p2.latitude) p2 else p1
            val ru = if (p1.latitude > p2.latitude) p1 else p2
            val m1 = (point.longitude - lu.longitude) / (point.latitude - lu.latitude)
            val m2 = (ru.longitude - lu.longitude) / (ru.latitude - lu.latitude)
            return abs(m2) > abs(m1)
        }
    }
}
