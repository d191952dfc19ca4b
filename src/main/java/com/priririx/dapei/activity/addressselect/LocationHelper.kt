/*
 * Wraps a Baidu LocationClient that produces a high-accuracy fix with address and nearby POI list,
 * and passes each fix to the constructor's callback. Setup and listener registration happen in
 * init, so callers just call requestLocation, then stopLocation when done.
 */
package com.priririx.dapei.activity.addressselect

import android.content.Context
import com.baidu.location.BDAbstractLocationListener
import com.baidu.location.BDLocation
import com.baidu.location.LocationClient
import com.baidu.location.LocationClientOption
import tech.pririnor.common.util.LogUtils

class LocationHelper(
    context: Context,
    private val listener: (helper: LocationHelper, result: BDLocation) -> Unit
) {
    private val locationClient: LocationClient = LocationClient(context)
    init {
        locationClient.setLocOption(getLocationOption())
        // 注册定位结果的监听函数
        locationClient.registerLocationListener(LocationListener())
    }

    private fun getLocationOption(): LocationClientOption {
        return LocationClientOption().apply {
            locationMode = LocationClientOption.LocationMode.Hight_Accuracy
            isOpenGps = true
            setCoorType("bd09ll")
            // A span of 0 asks for a single fix per request rather than periodic updates.
            scanSpan = 0
            isLocationNotify = false
            isIgnoreKillProcess = false
            SetIgnoreCacheException(true)
            // 5 * 60 * 1000 = 300000 ms, five minutes.
            wifiCacheTimeOut = 5 * 60 * 1000
            isEnableSimulateGps = false
            setIsNeedLocationPoiList(true)
            setIsNeedAddress(true)
        }
    }
    /**
     *
     * 实现定位回调监听
     */
    inner class LocationListener : BDAbstractLocationListener() {
        override fun onReceiveLocation(location: BDLocation) {
            LogUtils.logd(location.poiList?.toString())
            // Passing the helper lets the callback call stopLocation itself.
            listener(this@LocationHelper, location)
        }
    }

    fun requestLocation() {
        // Restarting first keeps requests working after stopLocation has stopped the client.
        locationClient.restart()
        locationClient.requestLocation()
    }

    fun stopLocation() {
        locationClient.stop()
    }
}
