/*
 * Drives an address-picking screen on a Baidu map. It locates the user, asking for location
 * permission first when needed, then centers a marker there, reverse-geocodes the spot and loads
 * warehouse service areas for the located district. The loaded areaList is the shared state: the
 * reverse-geocode listener, the POI search filter and finish all test points against its polygons
 * through MapHelper. Until it arrives, no filtering happens and finish does nothing. Tapping a POI
 * ends in finish, which returns the chosen address and warehouse id in an Intent.
 */
package com.priririx.dapei.activity.addressselect

import android.Manifest
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.ViewModelProviders
import com.baidu.mapapi.model.LatLng
import com.baidu.mapapi.search.core.PoiInfo
import com.priririx.dapei.bean.dto.PointBean
import com.priririx.dapei.bean.dto.WarehouseAreaDTO
import com.priririx.dapei.helper.DapeiNormalDialogHelper
import com.priririx.dapei.model.WarehouseAreaModel
import com.tbruyelle.rxpermissions3.RxPermissions
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import java.io.Serializable
import tech.pririnor.common.base.BasePresenter
import tech.pririnor.common.bean.ResponseBean
import tech.pririnor.common.extension.toast
import tech.pririnor.common.util.KeyBoardUtils
import tech.pririnor.common.util.LogUtils
import tech.pririnor.common.util.PermissionUtils

class AddressSelectPresenter(
    private val view: AddressSelectContract.View
) : BasePresenter(), AddressSelectContract.Presenter {

    private val model: AddressSelectContract.Model by lazy { ViewModelProviders.of(view.activity).get(AddressSelectModel::class.java) }

    /**
     * Warehouse areas from the last successful server response; it stays null until one arrives
     * and is read by the reverse-geocode listener, the search filter and finish.
     */
    private var areaList: WarehouseAreaDTO? = null
    private lateinit var warehouseAreaModel: WarehouseAreaModel
    /**
     * When the map reverse-geocodes a spot inside any loaded warehouse area, a POI built from the
     * result's own address is put first in the list before it is sent to the view.
     */
    private val mapHelper = MapHelper(view.getMapView()).apply {
        setOnGetGeoCodeReverseResultListener {
            if (it.poiList == null) {
                // A result with a null poiList is dropped and the view's list is left as it was.
                return@setOnGetGeoCodeReverseResultListener
            }
            // Entries without an area are skipped, and areas stays null while areaList is null, so
            // no extra POI is added before the server responds.
            val areas = this@AddressSelectPresenter.areaList?.warehouseList?.filter { area -> area.area != null }?.map { area -> area.area!! }
            if (areas != null) {
                val point = PointBean(it.location.latitude, it.location.longitude)
                if (MapHelper.checkPathsContainPoint(areas, point)) {
                    val poiInfo = PoiInfo().apply {
                        name = it.address
                        address = it.sematicDescription
                        location = it.location
                    }
                    it.poiList.add(0, poiInfo)
                }
            }
            view.replacePoiData(it.poiList)
        }
    }

    /**
     * The helper is stopped on the first fix, so each requestLocation call yields one update; the
     * fixed code is used only when the fix has no adCode.
     */
    private var locationHelper = LocationHelper(view.context) { helper, location ->
        helper.stopLocation()
        val latLng = LatLng(location.latitude, location.longitude)
        mapHelper.changeCenterMarker(latLng)
        mapHelper.setLocation(location)
        mapHelper.reverseGeoCode(latLng)
        // 请求服务器获取仓库列表
        warehouseAreaModel.getWarehouseAreaByDistrictFromServer(location.adCode ?: "350702", 0)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
            // Only SUCCESS with non-null data is handled; other codes leave areaList and the map
            // unchanged.
            when (it.code) {
                ResponseBean.SUCCESS -> {
                    if (it.data == null) {
                        return@subscribe
                    }
                    // Stored before drawing so later searches and taps are tested against this
                    // list.
                    areaList = it.data
                    // for map
                    mapHelper.setAreaList(it.data!!.warehouseList?.filter { warehouseInfo ->
                        warehouseInfo.area != null
                    }?.map { warehouseInfo ->
                        warehouseInfo.area!!
                    })
                    // for ui
                    it.data!!.warehouseList?.forEach { warehouseInfo ->
                        if (warehouseInfo.area == null) {
                            return@forEach
                        }
                        drawArea(warehouseInfo.area!!)
                    }
                }
            }
        }

    }

    init {
        // Runs after the property initializers above; the location callback reads
        // warehouseAreaModel only when a fix arrives, by which time it is set.
        warehouseAreaModel = WarehouseAreaModel()
    }

    /**
     * mapHelper is registered for lifecycle events first, then the code either locates at once
     * when fine location is granted or shows the permission dialog.
     */
    override fun init(bundle: Bundle) {
        view.activity.lifecycle.addObserver(mapHelper)
        LogUtils.logd("判断定位权限")
        val hasLocationPermission = PermissionUtils.checkPermission(
            view.context,
            Manifest.permission.ACCESS_FINE_LOCATION
        )
        if (!hasLocationPermission) {
            LogUtils.logd("没有定位权限")
            //未获得定位权限
            selectAddressWhenUnGrantedPermission()
        } else {
            LogUtils.logd("发起定位")
            locationHelper.requestLocation()
        }
    }

    /**
     * If the user declines in the dialog or denies the runtime request, the marker is centered on
     * a fixed coordinate without locating, so areaList stays null.
     */
    private fun selectAddressWhenUnGrantedPermission() {
        DapeiNormalDialogHelper.showNormalDialog(
            view.context,
            "允许“哒配”在您使用该应用时访问您的位置吗？",
            "是否允许使用您的位置来获取您所归属的网点和附近的网点信息？",
            "允许",
            "不允许",
            {
                    dialog ->
                val rxPermissions = RxPermissions(view.activity)
                rxPermissions.request(Manifest.permission.ACCESS_FINE_LOCATION).subscribe { granted ->
                    if (granted) {
                        locationHelper.requestLocation()
                    } else {
                        view.context.toast("请求定位权限失败，请手动开启")
                        mapHelper.changeCenterMarker(LatLng(26.643807, 118.188649))
                    }
                }
            }, { dialog -> mapHelper.changeCenterMarker(LatLng(26.643807, 118.188649)) })
    }

    override fun initView() {
        view.initToolbar()
        initPoiList()
        initSearchView()
    }

    private fun initPoiList() {
        view.initPoiListView()
        // 设置 poi 点击事件
        view.setOnPoiClickListener {
            finish(it)
        }
    }

    private fun initSearchView() {
        view.initSearchView()
        view.initSearchResultList()
        // 设置搜索点击事件
        view.setOnSearchClickListener {
            // An empty query clears the result list instead of searching.
            if (it.isEmpty()) {
                view.replaceSearchResult(null)
                return@setOnSearchClickListener
            }
            mapHelper.searchPoi(it, "南平")
        }
        // Every POI outside all loaded areas is removed in place through the iterator. For
        // example, with areas loaded and three results of which one lies inside an area, only that
        // one reaches the view. If areaList is null, nothing is removed.
        mapHelper.setOnGetPoiSearchResultListener {
            val iterator = it.allPoi.iterator()
            // One PointBean is reused, and its coordinates are overwritten for each POI.
            val point = PointBean(0.0, 0.0)
            while (iterator.hasNext()) {
                val poi = iterator.next()
                point.latitude = poi.location.latitude
                point.longitude = poi.location.longitude
                val areas = areaList?.warehouseList?.filter { area -> area.area != null }?.map { area -> area.area!! }
                if (areas != null) {
                    if (MapHelper.checkPathsContainPoint(areas, point)) {
                        continue
                    }
                    iterator.remove()
                }

            }
            view.replaceSearchResult(it.allPoi)
        }
        // Choosing a result moves the marker there and reverse-geocodes it, so the POI list below
        // is refreshed for that spot.
        view.setOnSearchResultClickListener {
            mapHelper.changeCenterMarker(it.location)
            mapHelper.setLocation(it.location)
            mapHelper.reverseGeoCode(it.location)
            // 调整页面
            view.replaceSearchResult(emptyList())
            KeyBoardUtils.hideSoftInput(view.activity)
            view.toast("请在屏幕下方地址栏确认收货地址")
        }
    }

    /**
     * Returns without closing the screen when areas are not loaded or no warehouse area contains
     * the POI.
     */
    private fun finish(poi: PoiInfo) {
        if (areaList == null) {
            LogUtils.logw("没有获取到仓库列表")
            return
        }
        val lat = poi.location.latitude
        val lon = poi.location.longitude
        val warehouses = ArrayList<WarehouseAreaDTO.WarehouseInfo>()
        areaList!!.warehouseList?.forEach { info ->
            if (info.area == null) {
                return@forEach
            }
            // Both the path and the query point are built as (longitude, latitude) pairs, so they
            // use the same order.
            val path = info.area!!.map { point -> Pair(point.longitude, point.latitude)}
            if (MapHelper.checkPathContainPoint(path, Pair(lon, lat))) {
                warehouses.add(info)
            }
        }

        if (warehouses.isEmpty()) {
            LogUtils.logw("该 poi 没有归属的仓库")
            return
        } else {
            if (warehouses.size > 1) {
                // 先按经度，再按纬度排序，大的在末尾
                warehouses.sortBy { it.location?.longitude }
            }
            if (warehouses.size > 1) {
                warehouses.sortBy { it.location?.latitude }
            }
        }

        // The last entry after sorting is chosen; with a single match, that one is used.
        val warehouse = warehouses.last()
        // The result carries the POI name, address, coordinates and warehouse id, and view.finish
        // receives it.
        val intent = Intent().apply {
            putExtra("name", poi.name)
            putExtra("address", poi.address)
            putExtra("latitude", lat)
            putExtra("longitude", lon)
            putExtra("warehouseId", warehouse.id as Serializable?)
        }
        view.finish(intent)
    }

    private fun drawArea(area: List<PointBean>) {
        mapHelper.drawArea(area)
    }

}
