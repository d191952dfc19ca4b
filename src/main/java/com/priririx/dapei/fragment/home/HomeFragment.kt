/*
 * Hosts the home screen and creates a HomePresenter as its presenter, exposing toolbar widgets and
 * the status bar view to it. Through init, its lifecycle is observed by EventBusUtils, and it
 * takes ChangeHomeTabEvent posts to switch the tab bar to the event's position.
 */
package com.priririx.dapei.fragment.home

import android.view.View

import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner

import com.priririx.dapei.R
import com.priririx.dapei.event.ChangeHomeTabEvent

import kotlinx.android.synthetic.main.fragment_home.view.*

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import tech.pririnor.common.base.BaseFragment
import tech.pririnor.common.base.BasePresenter
import tech.pririnor.common.util.BarUtils
import tech.pririnor.common.util.EventBusUtils
import tech.pririnor.common.widget.TabLayout

class HomeFragment : BaseFragment(), HomeContract.View {

    override fun getLayoutResId(): Int = R.layout.fragment_home

    override fun init() {
        lifecycle.addObserver(EventBusUtils)
    }

    /**
     * MAIN mode delivers the event on the main thread, which changeTab needs because it touches
     * views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onGetChangeTabEvent(event: ChangeHomeTabEvent) {
        changeTab(event.position)
    }

    override fun obtainPresenter(): BasePresenter = HomePresenter(this)

    override fun getFragment(): Fragment = this

    /**
     * The tab bar is looked up inside the toolbar on every call rather than cached.
     */
    override fun getTabLayout(): TabLayout = mView.toolbar.findViewById<TabLayout>(R.id.tab)

    override fun getLifecycleOwner(): LifecycleOwner = this

    override fun changeTab(position: Int) {
        mView.toolbar.findViewById<TabLayout>(R.id.tab).currentTab = position
    }

    override fun setOnSearchClickListener(listener: () -> Unit) {
        // The click handler just forwards to the presenter's lambda on each click.
        mView.toolbar.findViewById<View>(R.id.v_toolbar_search_bg).setOnClickListener { listener() }
    }

    override fun setStatusBarHeight() {
        BarUtils.setStatusBarCustom(mView.vStatusBar)
    }
}
