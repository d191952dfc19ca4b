/*
 * A singleton model that builds the home pages and fetches home tab data. getFragments makes a new
 * list of four pages on each call: one recommend page, then three hot pages. requestHomeTabData
 * sets the filtered result on a LiveData that is shared across the process, delivering on the main
 * thread, and only logs errors.
 */
package com.priririx.dapei.fragment.home

import android.os.Bundle

import androidx.fragment.app.Fragment
import androidx.lifecycle.MutableLiveData

import com.priririx.dapei.bean.dto.HomeTabDTO
import com.priririx.dapei.fragment.homehot.HomeHotFragment
import com.priririx.dapei.fragment.homerecommendnew.HomeRecommendNewFragment
import com.google.gson.reflect.TypeToken

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable

import tech.pririnor.common.bean.ResponseBean
import tech.pririnor.common.util.LogUtils
import tech.pririnor.common.util.RetrofitUtils

object HomeModel : HomeContract.Model {

    override fun getFragments(): ArrayList<Fragment> {
        val fragmentList = ArrayList<Fragment>()
        fragmentList.add(HomeRecommendNewFragment())
        // i runs 0, 1, 2, so list index 1 gets ID 0 and index 3 gets ID 2.
        for (i in 0 until 3) {
            val fragment = HomeHotFragment()
            val bundle = Bundle()
            bundle.putInt("ID", i)
            fragment.setData(bundle)
            fragmentList.add(fragment)
        }
        return fragmentList
    }

    /**
     * JvmName renames the property getter, whose default name would clash with the
     * getHomeTabLiveData override's JVM signature. The value is created once and starts as an
     * empty list.
     */
    @get:JvmName("homeTabLiveDataLazy") private val homeTabLiveData by lazy {
        MutableLiveData<List<HomeTabDTO>>().apply { value = emptyList() }
    }
    override fun getHomeTabLiveData(): MutableLiveData<List<HomeTabDTO>> {
        return homeTabLiveData
    }

    override fun requestHomeTabData() {
        getHomeTabData()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ homeTabLiveData.value = it }, { LogUtils.loge(it.message) })
    }

    /**
     * Responses with a code other than 200, with null data, or with a tab count other than the four
     * pages of getFragments are dropped, as every tab bar pairs its tabs with those pages. The
     * stream then emits nothing.
     */
    internal fun getHomeTabData(): Observable<List<HomeTabDTO>> {
        return RetrofitUtils.post(
                "/home/index/index-cate",
                object : TypeToken<ResponseBean<List<HomeTabDTO>>>() {}
        )
                .filter { it.code == ResponseBean.SUCCESS }
                .filter { it.data?.size == 4 }
                .map { it.data!! }
    }
}
