/*
 * Declares the home screen's view, presenter and model roles: the presenter drives the view's tab
 * bar and search control, while the model supplies tab pages and publishes fetched tab data
 * through LiveData.
 */
package com.priririx.dapei.fragment.home

import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData

import com.priririx.dapei.bean.dto.HomeTabDTO

import tech.pririnor.common.widget.TabLayout

interface HomeContract {
    interface View {
        fun getFragment(): Fragment
        fun getTabLayout(): TabLayout
        fun getLifecycleOwner(): LifecycleOwner
        fun changeTab(position: Int)
        fun setOnSearchClickListener(listener: () -> Unit)
        fun setStatusBarHeight()
    }

    interface Presenter

    interface Model {
        fun getFragments(): ArrayList<Fragment>
        fun requestHomeTabData()
        fun getHomeTabLiveData(): MutableLiveData<List<HomeTabDTO>>
    }
}
