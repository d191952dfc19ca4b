/*
 * Defines what the address-picking screen, its presenter and its model must each provide. The view
 * side covers setup, listener registration and data replacement for the POI list and the search
 * list. The presenter receives permission request results, and the model returns the server's
 * PointBean list as an Observable.
 */
package com.priririx.dapei.activity.addressselect

import android.content.Intent

import com.baidu.mapapi.map.MapView
import com.baidu.mapapi.search.core.PoiInfo
import com.priririx.dapei.bean.dto.PointBean

import io.reactivex.rxjava3.core.Observable

import tech.pririnor.common.base.IBaseView

interface AddressSelectContract {
    interface View : IBaseView {
        /**
         * Poi listener
         */

        fun setOnPoiClickListener(listener: (PoiInfo) -> Unit)
        fun initPoiListView()
        fun replacePoiData(datas: List<PoiInfo>)


        /*
        搜索结果列表
         */
        fun setOnInputSearchAddress(listener: (String) -> Unit)
        fun setOnSearchClickListener(listener: (String) -> Unit)
        fun initSearchView()
        fun clearInput()
        /**
         * Passing null clears the search results.
         */
        fun replaceSearchResult(poiList: List<PoiInfo>?)
        fun setOnSearchResultClickListener(listener: (PoiInfo) -> Unit)
        fun initSearchResultList()



        fun getMapView(): MapView
        fun initToolbar()

        fun finish(intent: Intent)
        fun showEmptyPoiListView(show: Boolean)
    }

    interface Presenter {
        fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray)
    }

    interface Model {
        fun getMapArea(): Observable<List<PointBean>>
    }
}
