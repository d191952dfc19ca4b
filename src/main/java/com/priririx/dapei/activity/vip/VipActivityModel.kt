/*
 * Requests the VIP card list from the server's vip cards path through HttpUtils.postU. The
 * anonymous TypeToken subclass carries the full generic type, so the response can be parsed as
 * ResponseBean<VipCardsDto>.
 */
package com.priririx.dapei.activity.vip

import com.priririx.dapei.bean.dto.VipCardsDto
import com.priririx.dapei.constant.ApiAddress
import com.google.gson.reflect.TypeToken

import io.reactivex.rxjava3.core.Observable

import tech.pririnor.common.bean.ResponseBean
import tech.pririnor.common.util.HttpUtils

class VipActivityModel {

    fun getVipCards(): Observable<ResponseBean<VipCardsDto>> = HttpUtils.postU(
        ApiAddress.HOST_JAVA + "/api/app/vip/cards",
        object : TypeToken<ResponseBean<VipCardsDto>>() {},
    )
}
