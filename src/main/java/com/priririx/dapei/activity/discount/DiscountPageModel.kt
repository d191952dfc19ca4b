/*
 * Adapts the coupon endpoint to the PageModel paging scheme, in which tabs and pages are counted
 * from zero. Each requested page is mapped to a pair of the raw response and its coupon list, and
 * the list is null when the response carries no data.
 */
package com.priririx.dapei.activity.discount

import com.priririx.dapei.bean.dto.CouponDTO
import com.priririx.dapei.bean.dto.CouponItemDTO
import com.priririx.dapei.common.UserModel
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken

import io.reactivex.rxjava3.core.Observable

import tech.pririnor.common.bean.ResponseBean
import tech.pririnor.common.model.PageModel
import tech.pririnor.common.util.RetrofitUtils

class DiscountPageModel: PageModel<CouponItemDTO, ResponseBean<CouponDTO>>() {

    override fun requestList(tab: Int, page: Int): Observable<Pair<ResponseBean<CouponDTO>, List<CouponItemDTO>?>> {
        // Tab and page are shifted to the server's one-based values. Tab 0 requests status 1
        // (UNUSE), tab 2 requests status 3 (OUTTIME), and page 0 asks for page 1.
        return getDiscountList(tab + 1,page + 1).map { Pair(it,it.data?.couponList) }
    }

    private fun getDiscountList(status: Int,page: Int,price: String = ""): Observable<ResponseBean<CouponDTO>> {
        val postJson = JsonObject().apply {
            addProperty("coupon_status",status)
            addProperty("page",page)
            addProperty("order_total",price)
            // Unlike DiscountModel, this body also carries pageSize, and the token comes from
            // UserModel.token rather than from a Context.
            addProperty("size",pageSize)
        }.toString()
        return RetrofitUtils.postH(
            "/customer/coupon/index",
            object : TypeToken<ResponseBean<CouponDTO>>() {},
            UserModel.token,
            postJson
        )
    }
}
