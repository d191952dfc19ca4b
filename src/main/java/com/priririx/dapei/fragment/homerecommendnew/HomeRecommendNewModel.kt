/*
 * Builds the network requests for the home recommendation screen as RxJava Observables: the first
 * screen of data, further product pages, the address list and the tab configuration. The first two
 * go through HttpUtils with relative paths, are subscribed on the io scheduler and deliver on the
 * Android main thread. The other two go through RetrofitUtils and set no schedulers, so threading
 * is left to whoever subscribes. The only shared state is page, which each load-more call changes.
 */
package com.priririx.dapei.fragment.homerecommendnew

import com.priririx.dapei.bean.dto.AddressDto
import com.priririx.dapei.bean.dto.HomeRecommendNewDTO
import com.priririx.dapei.bean.dto.HomeRecommendProductDTO
import com.priririx.dapei.common.DefaultAddressService
import com.priririx.dapei.common.UserModel
import com.priririx.dapei.constant.ApiAddress
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers

import tech.pririnor.common.bean.ResponseBean
import tech.pririnor.common.util.HttpUtils
import tech.pririnor.common.util.RetrofitUtils

class HomeRecommendNewModel {
    /**
     * getHomeRecommendMoreData raises this and gives it back when the request fails. It starts at
     * 0, so the first load-more request asks for page 1.
     */
    var page = 0

    /**
     * 获取首页推荐信息
     */
    fun getHomeRecommendData(): Observable<ResponseBean<HomeRecommendNewDTO>> = HttpUtils.post(
        "/home/rec/index",
        object : TypeToken<ResponseBean<HomeRecommendNewDTO>>() {}
    )
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())

    /**
     * 获取首页推荐加载更多商品
     */
    fun getHomeRecommendMoreData(): Observable<ResponseBean<List<HomeRecommendProductDTO>>> {
        // This is incremented before the request is built; a failed request gives the page back,
        // so the next call asks for the same page again.
        page++
        val param = JsonObject()
        // The page number goes into the JSON body as a number, so the first load-more call sends
        // {"page":1}.
        param.addProperty("page", page)
        // The rollback sits in doOnNext after observeOn, so page is lowered on the main thread,
        // and only for a delivered response whose code differs from ResponseBean.SUCCESS.
        return HttpUtils.post(
            "/home/rec/product-list",
            object : TypeToken<ResponseBean<List<HomeRecommendProductDTO>>>() {},
            param
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnNext { if (it.code != ResponseBean.SUCCESS) page-- }
    }

    fun getAddressList(): Observable<ResponseBean<List<AddressDto>>> {
        // Unlike the two calls above, this adds no subscribeOn or observeOn.
        return RetrofitUtils.postH(
            "/customer/address/index",
            object : TypeToken<ResponseBean<List<AddressDto>>>() {},
            UserModel.token
        )
    }

    fun getHomeTabConfig(): Observable<ResponseBean<GetHomeTabConfigResponse>> {
        // This is null when DefaultAddressService.get() returns null or carries no warehouseId.
        // Gson's addProperty then stores JSON null, so the request is still sent.
        val warehouseId =
            DefaultAddressService.get()?.warehouseId
        val params = JsonObject()
        params.addProperty("warehouseId", warehouseId)
        // The URL is built from ApiAddress.HOST_JAVA plus a full path, unlike the relative paths
        // used above.
        return RetrofitUtils.postU(
            "${ApiAddress.HOST_JAVA}/api/app/page/getHomeTabConfig",
            object : TypeToken<ResponseBean<GetHomeTabConfigResponse>>() {},
            params
        )
    }

    /**
     * Response body for the tab config: the tabs arrive as a plain list of strings.
     */
    data class GetHomeTabConfigResponse(val tabs: List<String>)
}
