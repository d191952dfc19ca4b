/*
 * Defines the contract among the home section fragment, its presenter and its model. The view
 * exposes the widgets the presenter drives: tabs, header image, refresh layout and list. The
 * presenter type is a bare marker, and the model loads pages into a LiveData.
 */
package com.priririx.dapei.fragment.homehot

import android.graphics.drawable.Drawable
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.recyclerview.widget.RecyclerView
import com.priririx.dapei.bean.dto.BannerDTO
import com.priririx.dapei.bean.dto.HomeHotDTO
import tech.pririnor.common.base.IBaseFragment
import tech.pririnor.common.widget.RefreshLayout

/**
 * Describe: 首页的子Fragment精品推荐，人气热卖等
 */
interface HomeHotContract {
    interface View: IBaseFragment {
        val fragment:Fragment
        fun initTab(title:List<String>)
        val headerView:ImageView
        fun initHeaderView(bannerDTO: BannerDTO)
        val refreshView: RefreshLayout
        val recyclerView:RecyclerView
        val dividerDrawable: Drawable
    }

    interface Presenter

    interface Model{
        val liveData: LiveData<HomeHotDTO>
        fun setId(id:Int)
        /**
         * Results arrive through liveData, not as a return value.
         */
        fun requestData(page:Int)
    }
}
