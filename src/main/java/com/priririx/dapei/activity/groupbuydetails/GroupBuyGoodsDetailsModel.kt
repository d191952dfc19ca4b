/*
 * Model that fetches one product's details by POST and publishes them through LiveData, from which
 * the price, cart and banner-page getters read on demand. These getters fall back to zero or empty
 * values until requestData has delivered a result.
 */
package com.priririx.dapei.activity.groupbuydetails

import androidx.lifecycle.MutableLiveData

import com.priririx.dapei.bean.dto.GoodsDetailsDTO
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable

import java.math.BigDecimal

import tech.pririnor.common.bean.ResponseBean
import tech.pririnor.common.util.RetrofitUtils

class GroupBuyGoodsDetailsModel(private var goodsId: String) : GroupBuyGoodsDetailsContract.Model {
    private val goodsDetailsLiveData: MutableLiveData<GoodsDetailsDTO> by lazy {
        MutableLiveData()
    }
    private var bannerCurrentPage = 1

    override fun requestData() {
        // Non-success or empty responses are dropped, so observers keep the earlier value, while
        // errors post null instead. Delivery is on the main thread because LiveData.value may only
        // be set there.
        getProductInfo()
            .filter { it.code == ResponseBean.SUCCESS }
            .filter { it.data != null }
            .map { it.data }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                goodsDetailsLiveData.value = it
            }, {
                (it as java.lang.Throwable).printStackTrace()
                goodsDetailsLiveData.value = null
            })
    }

    internal fun getProductInfo(): Observable<ResponseBean<GoodsDetailsDTO>> {
        val params = JsonObject()
        params.addProperty("product_id", goodsId)
        return RetrofitUtils.post("/product/details/index",
            object : TypeToken<ResponseBean<GoodsDetailsDTO>>() {},
            params
        )
    }

    override fun getProductPrice(): BigDecimal {
        // The special price takes precedence over the regular price, and with neither the result
        // is 0.00.
        return BigDecimal(goodsDetailsLiveData.value?.priceInfo?.specialPrice?.value ?: goodsDetailsLiveData.value?.priceInfo?.price?.value ?: "0.00")
    }

    override fun getCartPrice(): BigDecimal {
        // Rounds to two decimals with ties to even: "12.345" gives 12.34 and "3" gives 3.00.
        return BigDecimal(goodsDetailsLiveData.value?.cartInfo?.cartPrice ?: "0.00").setScale(2, BigDecimal.ROUND_HALF_EVEN)
    }

    override fun getCartNum(): Int {
        return goodsDetailsLiveData.value?.cartInfo?.cartNum ?: 0
    }

    override fun getLiveData(): MutableLiveData<GoodsDetailsDTO> {
        return goodsDetailsLiveData
    }

    override fun getPage(): String {
        // No details or no thumbnail list gives an empty string; page 2 with 5 images gives "2/5".
        val maxPage = goodsDetailsLiveData.value?.thumbnailImg?.size ?: return ""
        return "$bannerCurrentPage/$maxPage"
    }

    override fun setCurrentPage(page: Int) {
        bannerCurrentPage = page
    }
}
