/*
 * Fetches the newer-gift payload as an Observable parsed into ResponseBean of NewerGiftDTO.
 */
package com.priririx.dapei.activity.newergift

import com.priririx.dapei.bean.dto.NewerGiftDTO
import com.google.gson.reflect.TypeToken
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers
import tech.pririnor.common.bean.ResponseBean
import tech.pririnor.common.util.HttpUtils

class NewerGiftModel {
    fun getNewerGiftData(): Observable<ResponseBean<NewerGiftDTO>> {
        // The anonymous TypeToken subclass keeps the full generic type for parsing.
        val type = object : TypeToken<ResponseBean<NewerGiftDTO>>() {}
        // The request runs on the io scheduler, and the caller switches to the main thread.
        return HttpUtils.post("/home/rec/gift-pack", type)
            .subscribeOn(Schedulers.io())
    }
}
