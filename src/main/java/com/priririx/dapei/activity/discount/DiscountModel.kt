/*
 * Fetches a page of coupons from the /customer/coupon/index endpoint and publishes the result on
 * the main thread. Both public overloads get the token from UserModel, delegate to the internal
 * builder and write into the same MutableLiveData, so observers see whichever response arrives
 * last. A response whose code is not SUCCESS, or whose data is null, is published as null.
 */
package com.priririx.dapei.activity.discount

import android.content.Context

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.priririx.dapei.bean.dto.CouponDTO
import com.priririx.dapei.common.UserModel
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable

import tech.pririnor.common.bean.ResponseBean
import tech.pririnor.common.util.RetrofitUtils

class DiscountModel: DiscountContract.Model {
    private val userModel = UserModel
    private val liveData = MutableLiveData<CouponDTO?>()

    override fun getDiscountList(context: Context,status: Int,page: Int) {
        getDiscountList(userModel.getToken(context),status,page)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                if (it?.code == ResponseBean.SUCCESS && it.data != null){
                    liveData.value = it.data!!
                }else{
                    liveData.value = null
                }
            }
    }

    override fun getDiscountList(context: Context,status: Int,page: Int,price: String) {
        getDiscountList(userModel.getToken(context),status,page,price)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                if (it?.code == ResponseBean.SUCCESS && it.data != null){
                    liveData.value = it.data!!
                }else{
                    liveData.value = null
                }
            }
    }

    /**
     * Builds the JSON body with coupon_status, page and order_total, sending order_total as an
     * empty string when no price is given. The Observable is returned unsubscribed, leaving
     * threading and handling to the caller.
     */
    internal fun getDiscountList(token: String,status: Int,page: Int,price: String = ""): Observable<ResponseBean<CouponDTO>> {
        val postJson = JsonObject().apply {
            addProperty("coupon_status",status)
            addProperty("page",page)
            addProperty("order_total",price)
        }.toString()
        return RetrofitUtils.postH(
            "/customer/coupon/index",
            object : TypeToken<ResponseBean<CouponDTO>>() {},
            token,
            postJson
        )
    }

    /**
     * The mutable holder is exposed read-only, so only this model posts values.
     */
    override val discountLiveData: LiveData<CouponDTO?>
        get() = liveData
}
