/*
 * Fetches one page of banners and goods for a section picked by id and publishes it through a
 * single LiveData. The request runs on the io scheduler, and its result is applied on the main
 * thread to the same HomeHotDTO instance each time.
 */
package com.priririx.dapei.fragment.homehot

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.priririx.dapei.bean.dto.HomeHotDTO
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers
import tech.pririnor.common.bean.ResponseBean
import tech.pririnor.common.util.RetrofitUtils

class HomeHotModel(private val id:Int):HomeHotContract.Model{

    private var tabId:Int? = null
    /**
     * Ids other than 1 and 2 use the same path as 0, so id 7 loads /home/hot/index.
     */
    private val url = when(id){
        0 -> "/home/hot/index"
        1 -> "/home/special/index"
        2 -> "/home/new/index"
        else -> "/home/hot/index"
    }

    override fun setId(id: Int) {
        this.tabId = id
    }
    /**
     * Starts with an empty DTO, so value is non-null before the first response and requestData can
     * use it directly.
     */
    private val mutableLiveData:MutableLiveData<HomeHotDTO> by lazy {
        MutableLiveData<HomeHotDTO>().apply {
            value = HomeHotDTO(ArrayList(), ArrayList())
        }

    }

    override val liveData: LiveData<HomeHotDTO>
        get() = mutableLiveData

    override fun requestData(page: Int) {
        // Both lists are cleared before refilling, so a response without data publishes empty
        // lists; observers get the same object, now holding only the new page.
        getIndex(page).observeOn(AndroidSchedulers.mainThread()).subscribe {
            mutableLiveData.value!!.apply {
                banner.clear()
                list.clear()
                it?.data?.let { data ->
                    list.addAll(data.list)
                    banner.addAll(data.banner)
                }
                mutableLiveData.postValue(mutableLiveData.value)
            }
        }
    }

    /**
     * The body is a JSON object holding only the page number.
     */
    internal fun getIndex(page: Int):Observable<ResponseBean<HomeHotDTO>> =
        RetrofitUtils.post(url, object: TypeToken<ResponseBean<HomeHotDTO>>(){}, JsonObject().apply {
            addProperty("page",page)
        }).subscribeOn(Schedulers.io())


}
