package com.priririx.dapei.fragment.find

import androidx.lifecycle.MutableLiveData
import com.priririx.dapei.bean.dto.FindDTO
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers
import tech.pririnor.common.bean.ResponseBean
import tech.pririnor.common.util.LogUtils
import tech.pririnor.common.util.RetrofitUtils

class FindModel : FindContract.Model {
    private val liveData = MutableLiveData<Pair<List<FindDTO>, Boolean>>()
    /**
     * This is the index of the last page requested. Refresh resets it to 0, and each loadMore
     * raises it first, so the first loadMore asks for page 1; a failed loadMore lowers it again.
     */
    private var page = 0
    override fun refresh() {
        page = 0
        request(0)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // A null body becomes an empty list. A failed request posts null, which stops the
                // spinners and keeps the list.
                liveData.value = if (it.code == ResponseBean.SUCCESS) Pair(it.data ?: listOf(), page == 0) else null
            }, {
                LogUtils.loge(it.message)
                liveData.value = null
            })
    }

    override fun loadMore() {
        request(++page)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // After the increment the page is not 0, so these items are appended. A failed
                // page is given back, so the next loadMore asks for it again.
                if (it.code != ResponseBean.SUCCESS) page--
                liveData.value = if (it.code == ResponseBean.SUCCESS) Pair(it.data ?: listOf(), page == 0) else null
            }, {
                LogUtils.loge(it.message)
                page--
                liveData.value = null
            })
    }

    override fun getLiveData(): MutableLiveData<Pair<List<FindDTO>, Boolean>> {
        return liveData
    }

    internal fun request(page: Int): Observable<ResponseBean<List<FindDTO>>> {
        val json = JsonObject().apply {
            addProperty("page", page)
        }
        // The request runs on the io scheduler. Results are observed on the main thread because
        // LiveData.value may only be set there.
        return RetrofitUtils.post("/home/discover/index", object : TypeToken<ResponseBean<List<FindDTO>>>() {

        }, json)
            .subscribeOn(Schedulers.io())

    }
}
