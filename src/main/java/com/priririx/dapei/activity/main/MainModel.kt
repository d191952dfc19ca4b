/*
 * Supplies the main screen's tab entries, their fragments and the splash ad list. The tab and
 * fragment lists are filled on the first request and then returned as the same instances, so the
 * fragments live as long as the ViewModel. splashConfig instead builds a new request Observable
 * each time it is read.
 */
package com.priririx.dapei.activity.main

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModel

import com.priririx.dapei.R
import com.priririx.dapei.bean.dto.ListDto
import com.priririx.dapei.bean.dto.SplashAdDto
import com.priririx.dapei.constant.ApiAddress
import com.priririx.dapei.fragment.cart.CartFragment
import com.priririx.dapei.fragment.categoryfirst.CategoryFragment
import com.priririx.dapei.fragment.find.FindFragment
import com.priririx.dapei.fragment.home.HomeFragment
import com.priririx.dapei.fragment.mine.MineNewFragment
import com.flyco.tablayout.listener.CustomTabEntity
import com.google.gson.reflect.TypeToken

import io.reactivex.rxjava3.core.Observable

import tech.pririnor.common.bean.ResponseBean
import tech.pririnor.common.util.HttpUtils

class MainModel : ViewModel(), MainContract.Model {

    private val tabDataList = arrayListOf<CustomTabEntity>()
    private val fragments = arrayListOf<Fragment>()
    override fun getTabData(): ArrayList<CustomTabEntity> {
        // Filling only when empty makes repeated calls return the same five entries, and their
        // order fixes the Tab indices in MainContract.View.
        if (tabDataList.isEmpty()) {
            tabDataList.add(getTabData("首页", R.drawable.tab_home_select, R.drawable.tab_home))
            tabDataList.add(getTabData("分类", R.drawable.tab_classification_select, R.drawable.tab_classification))
            tabDataList.add(getTabData("发现", R.drawable.tab_find_select, R.drawable.tab_find))
            tabDataList.add(getTabData("购物车", R.drawable.tab_cart_select, R.drawable.tab_cart))
            tabDataList.add(getTabData("我的", R.drawable.tab_mine_select, R.drawable.tab_mine))
        }
        return tabDataList
    }

    /**
     * Icons are set after construction because TabEntity takes only the title; a resource id left
     * at 0 would show no icon.
     */
    private fun getTabData(title: String, selectRes: Int, unSelectRes: Int): MainContract.TabEntity {
        val entity = MainContract.TabEntity(title)
        entity.selectRes = selectRes
        entity.unSelectRes = unSelectRes
        return entity
    }

    /**
     * The order here mirrors getTabData, so index 3 pairs the cart tab with CartFragment.
     */
    override fun getFragmentList(): ArrayList<Fragment> {
        if (fragments.isEmpty()) {
            fragments.add(HomeFragment())
            fragments.add(CategoryFragment())
            fragments.add(FindFragment())
            fragments.add(CartFragment())
            fragments.add(MineNewFragment())
        }
        return fragments
    }

    /**
     * Each read posts to the splash endpoint. A response whose isSuccess is false is filtered out
     * and emits nothing, and a success with null data maps to an empty list.
     */
    override val splashConfig: Observable<List<SplashAdDto>>
        get() = HttpUtils.postU<ResponseBean<ListDto<SplashAdDto>>>(ApiAddress.HOST + "/api/app/ad/getSplash",
                object : TypeToken<ResponseBean<ListDto<SplashAdDto>>>() {}).filter { responseBean -> responseBean.isSuccess }
                .map { responseBean -> responseBean.data?.list ?: emptyList() }

}
