/*
 * Binds the home tab bar to its pages and keeps tab titles in step with server data. initView
 * makes the search control open SearchActivity, installs four default titles with the model's
 * pages, then requests tab data. When a non-empty list is observed, its names replace the titles
 * and relabel the bar. Selecting or reselecting a tab sets it current and posts
 * ChangeHomeRecommendTabEvent with that position.
 */
package com.priririx.dapei.fragment.home

import android.content.Intent

import com.priririx.dapei.R
import com.priririx.dapei.activity.search.SearchActivity
import com.priririx.dapei.event.ChangeHomeRecommendTabEvent
import com.flyco.tablayout.listener.CustomTabEntity
import com.flyco.tablayout.listener.OnTabSelectListener

import tech.pririnor.common.base.BasePresenter
import tech.pririnor.common.extension.observe
import tech.pririnor.common.util.EventBusUtils
import tech.pririnor.common.widget.TabLayout

class HomePresenter(private var view: HomeContract.View) : BasePresenter(), HomeContract.Presenter {

    private var model: HomeContract.Model = HomeModel
    /**
     * Defaults show until server data arrives; their four entries line up with the four pages of
     * getFragments.
     */
    private val titles = mutableListOf("精品推荐", "人气热卖", "今日特惠", "新品上市")

    override fun initView() {
        initSearchView()
        initTabAndPager()
        updateTab()
    }

    private fun initSearchView() {
        view.setOnSearchClickListener {
            view.getFragment().startActivity(Intent(view.getFragment().context!!, SearchActivity::class.java))
        }
    }

    private fun initTabAndPager() {
        val customTabEntityList = ArrayList<CustomTabEntity>()
        for (title in titles) {
            customTabEntityList.add(TabLayout.TabData(title))
        }
        // The cast needs the view to be a HomeFragment; the home fragment's hidden state is passed
        // on to each page.
        val fragments = model.getFragments()
        (view.getFragment() as HomeFragment).setOnHiddenChanged { hidden ->
            fragments.forEach { it.onHiddenChanged(hidden) }
        }
        view.getTabLayout().setTabData(
            customTabEntityList,
            view.getFragment().childFragmentManager,
            R.id.frame,
            fragments
        )
        view.getTabLayout().setOnTabSelectListener(object : OnTabSelectListener {
            override fun onTabSelect(position: Int) {
                onTabChange(position)
            }

            override fun onTabReselect(position: Int) {
                onTabChange(position)
            }
        })
    }

    private fun updateTab() {
        model.requestHomeTabData()
        // The LiveData starts as an empty list, so the first delivery is skipped by the check
        // below until real data is set.
        model.getHomeTabLiveData().observe(view.getLifecycleOwner()) {
            if (it.isNullOrEmpty()) return@observe
            with(titles) {
                clear()
                addAll(it.map { tabBean -> tabBean.name })
            }
            val customTabEntityList = ArrayList<CustomTabEntity>()
            for (title in titles) {
                customTabEntityList.add(TabLayout.TabData(title))
            }
            // Only the labels are replaced; the pages set in initTabAndPager stay as they are.
            view.getTabLayout().setTabData(customTabEntityList)
        }
    }

    private fun onTabChange(position: Int) {
        view.getTabLayout().currentTab = position
        EventBusUtils.post(ChangeHomeRecommendTabEvent(position))
    }
}
