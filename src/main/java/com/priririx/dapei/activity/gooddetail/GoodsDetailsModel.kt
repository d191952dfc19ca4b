/*
 * Loads one product's details and keeps them in a LiveData that the price, cart and banner getters
 * read from. requestData posts to it on the main thread only when the code is SUCCESS and data is
 * present. A non-success or empty response posts nothing and keeps the previous value, while a
 * stream error posts null. With no data held, the getters return 0.00, 0 or an empty string.
 */
package com.priririx.dapei.activity.gooddetail

import android.annotation.SuppressLint
import androidx.lifecycle.MutableLiveData
import com.priririx.dapei.bean.dto.GoodsDetailsDTO
import com.priririx.dapei.bean.dto.PriceInfoDTO
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import java.math.BigDecimal
import tech.pririnor.common.bean.ResponseBean
import tech.pririnor.common.util.LogUtils
import tech.pririnor.common.util.RetrofitUtils

class GoodsDetailsModel(private var goodsId: String) : GoodsDetailsContract.Model {
    /**
     * Created on first access. requestData and getLiveData share this one instance, so an observer
     * attached before the request still receives the result.
     */
    private val goodsDetailsLiveData by lazy { MutableLiveData<GoodsDetailsDTO?>() }
    /**
     * Starts at 1, so with five thumbnails the counter reads "1/5" until setCurrentPage changes
     * it.
     */
    private var bannerCurrentPage = 1

    override fun requestData() {
        getProductInfo()
            .filter { it.code == ResponseBean.SUCCESS }
            .filter { it.data != null }
            .map { it.data }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // Assigning value directly works because observeOn has moved delivery onto the
                // main thread.
                goodsDetailsLiveData.value = it
            }, {
                LogUtils.loge(it.message)
                goodsDetailsLiveData.value = null
            })
    }


    /**
     * 获取商品详情
     */
    @SuppressLint("CheckResult")
    internal fun getProductInfo(): Observable<ResponseBean<GoodsDetailsDTO>> {
        val params = JsonObject().apply {
            addProperty("product_id", goodsId)
        }

        val type = object : TypeToken<ResponseBean<GoodsDetailsDTO>>() {}

        // doOnNext runs before the filters in requestData, so the first spec's sku is copied onto
        // the details before any subscriber sees them. Without a spec they keep their own sku.
        return RetrofitUtils.post("/product/details/index", type, params)
            .doOnNext { bean ->
                // 给 sku 默认赋值
                bean.data?.spec?.firstOrNull()?.sku?.let { bean.data?.sku = it }
            }
    }

    /**
     * The special price wins when present. For example, price "99.00" with special price "79.00"
     * gives 79.00; with neither set the result is 0.00. A non-numeric string makes the BigDecimal
     * constructor throw NumberFormatException.
     */
    override fun getProductPrice(): BigDecimal {
        val price =
            if (goodsDetailsLiveData.value?.priceInfo?.specialPrice?.value == null)
                goodsDetailsLiveData.value?.priceInfo?.price?.value ?: "0.00"
            else
                goodsDetailsLiveData.value?.priceInfo?.specialPrice?.value ?: "0.00"
        return BigDecimal(price)
    }

    /**
     * Banker's rounding to two places: "12.345" becomes 12.34 and "12.355" becomes 12.36.
     */
    override fun getCartPrice(): BigDecimal =
        BigDecimal(goodsDetailsLiveData.value?.cartInfo?.cartPrice ?: "0.00").setScale(
            2,
            BigDecimal.ROUND_HALF_EVEN
        )

    /**
     * Returns 0 before any data arrives or when the cart info is absent.
     */
    override fun getCartNum(): Int = goodsDetailsLiveData.value?.cartInfo?.cartNum ?: 0

    override fun getPage(): String {
        // Returns an empty string when there is no data or no thumbnail list; an empty list still
        // gives "1/0".
        val size = goodsDetailsLiveData.value?.thumbnailImg?.size ?: return ""
        return "$bannerCurrentPage/$size"
    }

    override fun setCurrentPage(position: Int) {
        bannerCurrentPage = position
    }

    override fun getLiveData(): MutableLiveData<GoodsDetailsDTO?> {
        return goodsDetailsLiveData
    }

}
