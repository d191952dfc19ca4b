/*
 * Hosts a refreshable goods list under a tab bar and a search entry, and hands list and refresh
 * control to HomeHotPresenter through the View members it exposes. Tab titles start from a fixed
 * list, and initTab can replace them. Tab taps are posted as ChangeHomeTabEvent over EventBus. The
 * subscribed handler then moves the tab bar to each posted position it is not already on. The
 * header image is created at attach time, and the presenter fills it.
 */
package com.priririx.dapei.fragment.homehot

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.priririx.dapei.R
import com.priririx.dapei.activity.search.SearchActivity
import com.priririx.dapei.bean.dto.BannerDTO
import com.priririx.dapei.event.ChangeHomeTabEvent
import com.flyco.tablayout.listener.CustomTabEntity
import com.flyco.tablayout.listener.OnTabSelectListener
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import tech.pririnor.common.base.BaseFragment
import tech.pririnor.common.base.BasePresenter
import tech.pririnor.common.extension.load
import tech.pririnor.common.util.BarUtils
import tech.pririnor.common.util.EventBusUtils
import tech.pririnor.common.util.WidgetUtils
import tech.pririnor.common.widget.RefreshLayout
import tech.pririnor.common.widget.TabLayout

/**
 * Describe: 首页的精品推荐，人气热卖等
 */
class HomeHotFragment:BaseFragment(),HomeHotContract.View {

    /**
     * Default tab titles, shown until the presenter passes names from the home tab LiveData to
     * initTab.
     */
    private val titles = mutableListOf("精品推荐","人气热卖","今日特惠","新品上市")

    override fun obtainPresenter(): BasePresenter = HomeHotPresenter(this)
    override fun getLayoutResId(): Int  = R.layout.fragment_home_hot

    override fun initView() {
        // When the fragment is shown again, the list is redrawn and the status bar is switched to
        // light mode.
        setOnHiddenChanged {
            if (it) return@setOnHiddenChanged
            if (isHidden) return@setOnHiddenChanged  //TODO 为何要这两次判断

            mView.findViewById<RecyclerView>(R.id.rcv).adapter?.notifyDataSetChanged()
            BarUtils.setStatusBarLightMode(activity as Activity,true)
        }
        lifecycle.addObserver(EventBusUtils)
        BarUtils.setStatusBarCustom(mView.findViewById<ConstraintLayout>(R.id.toolbar)
            .findViewById(R.id.fakeStatusBar))
        // Tapping the toolbar background opens the search screen.
        mView.findViewById<View>(R.id.v_toolbar_bg).setOnClickListener {
            startActivity(Intent(context, SearchActivity::class.java))
        }
        initTab(titles)
    }


    /**
     * Replaces all tabs with one entry per title, in order. Selecting or reselecting a tab only
     * posts its position, and the tab bar itself moves through onGetChangeTabEvent.
     */
    override fun initTab(titles: List<String>){
        mView.findViewById<ConstraintLayout>(R.id.toolbar)
            .findViewById<TabLayout>(R.id.tab).apply {
                setTabData(arrayListOf<CustomTabEntity>().also {
                    for (title in titles)
                        it.add(TabLayout.TabData(title))
                })
                setOnTabSelectListener(object: OnTabSelectListener{
                    override fun onTabSelect(position: Int) = onTabChange(position)
                    override fun onTabReselect(position: Int) = onTabChange(position)
                })
            }
    }

    private fun onTabChange(position: Int) = EventBusUtils.post(ChangeHomeTabEvent(position))

    /**
     * Runs on the main thread. Returning early when the tab is already at the position stops a
     * post made by this tab bar from setting currentTab again, while positions posted from
     * elsewhere still move it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onGetChangeTabEvent(event: ChangeHomeTabEvent){
        if(mView.findViewById<ConstraintLayout>(R.id.toolbar)
            .findViewById<TabLayout>(R.id.tab).currentTab == event.position) return
        changeTab(event.position)
    }

    /**
     * 改变TAB的位置
     * @param position
     */
    private fun changeTab(position:Int) {
        mView.findViewById<ConstraintLayout>(R.id.toolbar).findViewById<TabLayout>(R.id.tab)
            .currentTab = position
    }

    override val fragment: Fragment
        get() = this

    override lateinit var headerView: ImageView
    /**
     * onAttach runs before the fragment's view exists, so headerView is set, inflated with no
     * parent, before the presenter adds it to the list as a header.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        headerView = LayoutInflater.from(context).inflate(R.layout.image_view, null) as ImageView
    }

    override fun initHeaderView(bannerDTO: BannerDTO) {
        headerView.load(bannerDTO.image)
        headerView.setOnClickListener {  }
    }

    /**
     * These getters search mView on every access, so mView must already be inflated when the
     * presenter reads them.
     */
    override val refreshView: RefreshLayout
        get() = mView.findViewById(R.id.layout_refresh)

    override val dividerDrawable: Drawable
        get() = WidgetUtils.getDrawable(requireContext(), R.drawable.shape_width_10)


    override val recyclerView: RecyclerView
        get() = mView.findViewById(R.id.rcv)
}
