/*
 * Builds the home recommend screen: a RecyclerView whose adapter holds a header (banner pager,
 * paged category menu, invite banner, three big tabs and an address label) and a grid of items,
 * plus a toolbar that appears once the list scrolls past changeHeight. initView must inflate
 * headerView first, because the address tag, the banner pagers and the adapter header all read
 * from it. refresh() reloads tab titles and the first page and rebuilds allListData. loadMore()
 * appends to that same list, which the adapter holds by reference. Tab changes go out as
 * ChangeHomeTabEvent and come back through onGetChangeTabEvent, which keeps the tab strip in step
 * with the home tabs.
 */
package com.priririx.dapei.fragment.homerecommendnew

import android.app.Activity
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.Space
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.priririx.dapei.R
import com.priririx.dapei.activity.login.LoginActivity
import com.priririx.dapei.activity.search.SearchActivity
import com.priririx.dapei.adapter.homerecommend.DapeiBannerAdapter
import com.priririx.dapei.adapter.homerecommend.HomeMenuAdapter
import com.priririx.dapei.adapter.homerecommend.HomeMenuViewHolder
import com.priririx.dapei.adapter.homerecommend.HomeRecommendAdapter
import com.priririx.dapei.bean.dto.HomeRecommendBannerDTO
import com.priririx.dapei.bean.dto.HomeRecommendMenuDTO
import com.priririx.dapei.bean.vo.HomeRecommendItemVO
import com.priririx.dapei.common.DefaultAddressService
import com.priririx.dapei.common.UserModel
import com.priririx.dapei.constant.HomeRecommendTypeEnum
import com.priririx.dapei.event.ChangeHomeTabEvent
import com.priririx.dapei.event.HideHomeLauncherBg
import com.priririx.dapei.event.HideHomeLocationBg
import com.priririx.dapei.event.ShowSelectAddressDialogEvent
import com.priririx.dapei.fragment.home.HomeModel
import com.priririx.dapei.helper.BannerClickHelper
import com.priririx.dapei.viewmodel.AddressTagService
import com.flyco.tablayout.listener.CustomTabEntity
import com.flyco.tablayout.listener.OnTabSelectListener
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.zhpan.bannerview.BannerViewPager
import com.zhpan.indicator.IndicatorView

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import tech.pririnor.common.base.BaseFragmentNew
import tech.pririnor.common.bean.ResponseBean
import tech.pririnor.common.extension.gone
import tech.pririnor.common.extension.load
import tech.pririnor.common.extension.observe
import tech.pririnor.common.extension.observeOnMain
import tech.pririnor.common.extension.setOnClickListener
import tech.pririnor.common.extension.show
import tech.pririnor.common.extension.toPx
import tech.pririnor.common.helper.Live
import tech.pririnor.common.util.BarUtils
import tech.pririnor.common.util.EventBusUtils
import tech.pririnor.common.util.RetrofitUtils
import tech.pririnor.common.util.WidgetUtils
import tech.pririnor.common.widget.TabLayout

class HomeRecommendNewFragment : BaseFragmentNew() {
    /**
     * Set up in initHeaderView from the header layout, so they cannot be used before initView has
     * run.
     */
    private lateinit var bannerPager: BannerViewPager<HomeRecommendBannerDTO, DapeiBannerAdapter.NetViewHolder>
    private lateinit var categoryPager: BannerViewPager<List<HomeRecommendMenuDTO>, HomeMenuViewHolder>
    private lateinit var tab: TabLayout
    lateinit var headerView: View
    /**
     * Filled in initHeaderView in the order hot, special, new; an index here maps to home tab
     * index + 1 and to the same position in banner_middle.
     */
    private val bigTabViews = arrayOfNulls<ImageView>(3)
    private val homeRecommendNewModel = HomeRecommendNewModel()
    private lateinit var rcvAdapter: HomeRecommendAdapter
    /**
     * Shared with rcvAdapter by reference: it must be mutated in place and never reassigned, or
     * the adapter would keep showing the old list.
     */
    private val allListData = ArrayList<HomeRecommendItemVO>()
    /**
     * Scratch buffer: cleared and refilled by each response before being copied into allListData.
     */
    private val tempData = ArrayList<HomeRecommendItemVO>()
    /**
     * One shared product-title row that refresh appends after the category rows; loadMore products
     * follow it.
     */
    private val titleData = HomeRecommendItemVO(HomeRecommendTypeEnum.PRODUCT_TITLE.ordinal)
    /**
     * Running sum of every dy from onScrolled, compared against changeHeight in pixels of scroll;
     * with changeHeight 60, a scroll of 30 gives the top background an alpha of 0.5.
     */
    var scrollHeight = 0
    /**
     * Default tab titles, replaced at runtime by HomeModel tab data or by a tab config of the same
     * size.
     */
    private val titles = mutableListOf("精品推荐", "人气热卖", "今日特惠", "新品上市")
    var changeHeight = 60
    private lateinit var ivNewerUserBanner: ImageView
    private val addressTagService = AddressTagService(this)



    override fun init() {
        // Attaches EventBusUtils to this fragment's lifecycle; the @Subscribe handlers below only
        // receive events while the fragment is registered with EventBus.
        lifecycle.addObserver(EventBusUtils)
    }

    private fun initAddressTag() {
        addressTagService.init()
        // A null address value falls back to the prompt text, so the label is never blank.
        addressTagService.value.observe(this) {
            headerView.findViewById<TextView>(R.id.tvAddress).text = it ?: "点击选择收货地址"
        }
        headerView.findViewById<TextView>(R.id.tvAddress).setOnClickListener {
            // Guests are sent to login, and the address flow is not started for them.
            if (!UserModel.isLogin()) {
                startActivity(Intent(context, LoginActivity::class.java))
                return@setOnClickListener
            }
            addressTagService.init(false)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onGetShowSelectAddressDialogEvent(event: ShowSelectAddressDialogEvent) {
        // Runs the same address flow as tapping the label, but without the login check.
        addressTagService.init(false)
    }

    override fun initView() {
        initHeaderView()
        initAddressTag()
        initToolbar()
        initRcvRecommend()
        initLayoutRefresh()

        // Posted so that the hidden-change callback is registered only after the view is attached.
        mView.post {
            setOnHiddenChanged {
                // When the flag is false, reapplies the scroll-based toolbar and status-bar state.
                // The status-bar light mode belongs to the activity, so another screen may have
                // changed it in the meantime.
                if (it) return@setOnHiddenChanged
                //如果滑过了 changeHeight 直接显示Toolbar
                if (scrollHeight > changeHeight) {
                    mView.findViewById<ConstraintLayout>(R.id.toolbar).show()
                    BarUtils.setStatusBarLightMode(activity as Activity, true)

                } else {
                    BarUtils.setStatusBarLightMode(activity as Activity, false)
                    headerView.findViewById<View>(R.id.vTopBg).alpha =
                        (scrollHeight.toFloat() / changeHeight.toFloat())
                    mView.findViewById<ConstraintLayout>(R.id.toolbar).gone()
                }

            }
        }
    }

    private fun initHeaderView() {
        // Inflated without a parent because it becomes the adapter's header view, not part of
        // mView.
        headerView = LayoutInflater.from(requireContext())
            .inflate(R.layout.layout_home_recommend_header, null)
        // Starts transparent to match scrollHeight = 0; the scroll listener raises it toward 1.
        headerView.findViewById<View>(R.id.vTopBg).alpha = 0f

        val search = headerView.findViewById<View>(R.id.v_toolbar_search_bg)
        search.setOnClickListener(1000) {
            startActivity(Intent(headerView.context, SearchActivity::class.java))
        }

        ivNewerUserBanner = headerView.findViewById(R.id.ivNewerUserBanner)
        bannerPager = headerView.findViewById(R.id.vpBanner)
        categoryPager = headerView.findViewById(R.id.vpCategory)
        initBannerPager()
        initCategoryPager()

        bigTabViews[0] = headerView.findViewById(R.id.ivHot)
        bigTabViews[1] = headerView.findViewById(R.id.ivSpecial)
        bigTabViews[2] = headerView.findViewById(R.id.ivNew)
        // Index 0 posts tab 1, index 1 posts tab 2 and index 2 posts tab 3; tab 0 is only
        // reachable from the tab strip.
        bigTabViews.forEachIndexed { index, imageView ->
            imageView!!.setOnClickListener {
                EventBusUtils.post(ChangeHomeTabEvent(index + 1))
            }
        }
    }

    /**
     * Called again each time titles change: it rebuilds the tab entries from titles and sets the
     * select listener again.
     */
    private fun initToolbar() {

        val fakeStatusBar = mView.findViewById<ConstraintLayout>(R.id.toolbar).findViewById<View>(R.id.fakeStatusBar)
        BarUtils.setStatusBarCustom(fakeStatusBar)
        var list = java.util.ArrayList<CustomTabEntity>()
        for (title in titles) {
            val tabData = TabLayout.TabData(title)
            list.add(tabData)
        }
        tab = mView.findViewById<ConstraintLayout>(R.id.toolbar).findViewById(R.id.tab)
        tab.setData(list)
        tab.setOnTabSelectListener(object : OnTabSelectListener {
            override fun onTabSelect(position: Int) {
                this@HomeRecommendNewFragment.onTabSelect(position)
            }

            // Reselect posts the same event, so tapping the current tab still notifies
            // subscribers.
            override fun onTabReselect(position: Int) {
                this@HomeRecommendNewFragment.onTabSelect(position)
            }
        })
        val search = mView.findViewById<View>(R.id.v_toolbar_search_bg)
        search.setOnClickListener(1000) {
            SearchActivity.startActivity(requireContext())
        }
    }

    private fun onTabSelect(position: Int) {
            EventBusUtils.post(ChangeHomeTabEvent(position))
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onGetChangeTabEvent(event: ChangeHomeTabEvent) {
        // Skips setting the tab when it already shows the posted position.
        if (tab.currentTab == event.position)
            return
        tab.currentTab = event.position
    }

    private fun initLayoutRefresh() {
        val layoutRefresh = mView.findViewById<SmartRefreshLayout>(R.id.layoutRefresh)
        // Auto load-more lets loadMore fire when the list nears its end, without an explicit pull.
        layoutRefresh.setEnableAutoLoadMore(true)
        layoutRefresh.setEnableRefresh(true)
        layoutRefresh.setOnRefreshListener {
            refresh()
        }
        layoutRefresh.setOnLoadMoreListener {
            loadMore()
        }
    }

    override fun initData() {
        // The first load runs immediately; after that, the address observer reloads only when the
        // warehouse changes.
        refresh()
        DefaultAddressService.defaultAddressLiveData.observe(this) {
            // Compares warehouseId with the last default address; equal values, including both
            // null, skip the reload.
            if (it?.warehouseId == DefaultAddressService.lastDefaultAddress?.warehouseId) {
                return@observe
            }
            refresh()
        }
    }

    private fun refresh() {
        // Clears any earlier no-more-data state so loadMore can fire again after a refresh.
        mView.findViewById<SmartRefreshLayout>(R.id.layoutRefresh).setNoMoreData(false)

        HomeModel.requestHomeTabData()
        // Non-empty tab data replaces titles with the tab names and rebuilds the toolbar; null or
        // empty data leaves the current titles.
        HomeModel.getHomeTabLiveData().observe(this) {
            if (it.isNullOrEmpty()) return@observe
            val list = it.map { it.name }
            titles.clear()
            titles.addAll(list)
            initToolbar()
        }

        /**
         * 获取首页导航配置
         */
        homeRecommendNewModel.getHomeTabConfig()
            .observeOnMain(this)
            .filter { it.isSuccess }
            // One title a page: a tab count other than the four pages keeps the current titles.
            .filter { it.data?.tabs?.size == titles.size }
            .subscribe {
                titles.clear()
                titles.addAll(it.data!!.tabs)
                initToolbar()
            }


        homeRecommendNewModel.getHomeRecommendData().compose(Live.bindLifecycle(this))
            .doOnNext {
                //请求返回后刷新 UUID
                RetrofitUtils.saveUUID(requireContext())
                // doOnNext runs for every response, failed ones included, so the refresh spinner
                // always stops and both launcher and location backgrounds are hidden even on
                // error.
                mView.findViewById<SmartRefreshLayout>(R.id.layoutRefresh).finishRefresh()
                EventBusUtils.post(HideHomeLocationBg())
                EventBusUtils.post(HideHomeLauncherBg())
            }
            .subscribe {
                if (it.code != ResponseBean.SUCCESS) {
                    toast(it.message ?: "网络异常")
                    return@subscribe
                }
                if (it.data == null) {
                    toast(it.message ?: "网络异常")
                    return@subscribe
                }
                it.data!!.let {
                    // Resets the model's page counter before the list is rebuilt.
                    homeRecommendNewModel.page = 0
                    val banner = it.banner
                    if (banner != null) {
                        bannerPager.refreshData(banner)
                    }
                    val menu = it.menu
                    val listMenu = ArrayList<MutableList<HomeRecommendMenuDTO>>()
                    if (menu != null) {
                        // 菜单按每页 10 个分组
                        for (i in menu.indices) {
                            // Each run of 10 items starts a new page: with 23 items, i = 20 gives
                            // pageIndex 2, so a third list is added and the pages hold 10, 10 and
                            // 3 items.
                            val pageIndex = i / 10
                            while (listMenu.size < pageIndex + 1) {
                                listMenu.add(ArrayList())
                            }
                            listMenu[pageIndex].add(menu[i])
                        }
                        categoryPager.refreshData(listMenu)
                    }
                    val banner_invite = it.banner_invite
                    // The invite banner is shown only when the list has a non-null first entry and
                    // the user is either not logged in or flagged as newer; otherwise the view is
                    // hidden.
                    if (!(banner_invite == null ||
                                banner_invite.isEmpty() ||
                                banner_invite.first() == null) &&
                        (!UserModel.isLogin(requireContext()) || UserModel.isNewer)
                    ) {
                        ivNewerUserBanner.load(banner_invite.first()!!.ad_image)
                        ivNewerUserBanner.setOnClickListener(1000) {
                            // Guards against a click that arrives after the fragment has been
                            // detached.
                            if (context == null) return@setOnClickListener
                            BannerClickHelper.bannerClick(banner_invite.first()!!, this@HomeRecommendNewFragment)
                        }
                        ivNewerUserBanner.show()
                    } else {
                        ivNewerUserBanner.gone()
                    }

                    val banner_middle = it.banner_middle
                    if (banner_middle != null) {
                        // The images are applied only when exactly three entries arrive, one for
                        // each of the three views in bigTabViews; any other count leaves the old
                        // images.
                        if (banner_middle.size == 3) {
                            for (i in banner_middle.indices) {
                                bigTabViews[i]?.load(banner_middle[i].ad_image)
                            }
                        }
                    }

                    val categories = it.list
                    // An empty category list returns before allListData is touched, so the list
                    // keeps what it showed before.
                    if (categories.isNullOrEmpty()) {
                        return@subscribe
                    }
                    tempData.clear()
                    categories.forEach { dto ->
                        tempData.add(HomeRecommendItemVO(HomeRecommendTypeEnum.CATEGORY_LIST.ordinal, dto))
                    }
                    // Replaces everything, including rows appended by earlier loadMore calls, with
                    // the new categories followed by the title row.
                    allListData.clear()
                    allListData.addAll(tempData)
                    allListData.add(titleData)
                    rcvAdapter.notifyDataSetChanged()
                }
            }
    }

    private fun loadMore() {
        homeRecommendNewModel.getHomeRecommendMoreData().compose(Live.bindLifecycle(this))
            .subscribe {
                // On failure the load-more state is closed with finishLoadMore, so paging can
                // still be retried.
                if (it.code != ResponseBean.SUCCESS) {
                    mView.findViewById<SmartRefreshLayout>(R.id.layoutRefresh).finishLoadMore()
                    toast(it.message ?: "网络异常")
                    return@subscribe
                }
                // A null or empty page marks the end with finishLoadMoreWithNoMoreData; only
                // refresh clears that state.
                if (it.data == null) {
                    toast("全部加载完成啦")
                    mView.findViewById<SmartRefreshLayout>(R.id.layoutRefresh).finishLoadMoreWithNoMoreData()
                    return@subscribe
                }
                if (it.data!!.isNullOrEmpty()) {
                    toast("全部加载完成啦")
                    mView.findViewById<SmartRefreshLayout>(R.id.layoutRefresh).finishLoadMoreWithNoMoreData()
                    return@subscribe
                }
                mView.findViewById<SmartRefreshLayout>(R.id.layoutRefresh).finishLoadMore()
                it.data!!.let {
                    tempData.clear()
                    it.forEach { dto ->
                        tempData.add(HomeRecommendItemVO(HomeRecommendTypeEnum.PRODUCT_LIST.ordinal, dto))
                    }
                    // Appends after the title row and any earlier pages; notifyDataSetChanged
                    // rebinds the whole list.
                    allListData.addAll(tempData)
                    rcvAdapter.notifyDataSetChanged()
                }
            }
    }

    private fun initRcvRecommend() {
        val rcv = mView.findViewById<RecyclerView>(R.id.rcvRecommend)
        rcv.setHasFixedSize(true)
        // A two-column vertical grid; the header and the other row types share this layout
        // manager.
        rcv.layoutManager = GridLayoutManager(rcv.context, 2, GridLayoutManager.VERTICAL, false)
        rcvAdapter = HomeRecommendAdapter(this, allListData)
        rcv.adapter = rcvAdapter
        rcvAdapter.openLoadAnimation()
        // Needs headerView already inflated, which is why initView calls initHeaderView first.
        rcvAdapter.addHeaderView(headerView)

        val decoration = DividerItemDecoration(rcv.context, DividerItemDecoration.VERTICAL)
        decoration.setDrawable(WidgetUtils.getDrawable(rcv.context, R.drawable.shape_height_10))
        rcv.addItemDecoration(decoration)

        rcv.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                scrollHeight += dy

                // spaceLocationBottom lives in the header, so findViewById on the RecyclerView
                // returns null once the header is no longer attached, and the toolbar is then
                // shown regardless of scrollHeight.
                val locationBottomSpace = rcv.findViewById<Space>(R.id.spaceLocationBottom)
                if (locationBottomSpace == null) {
                    mView.findViewById<ConstraintLayout>(R.id.toolbar).show()
                    return
                }
                //如果滑过了 changeHeight 直接显示Toolbar
                if (scrollHeight > changeHeight) {
                    mView.findViewById<ConstraintLayout>(R.id.toolbar).show()
                    BarUtils.setStatusBarLightMode(activity as Activity, true)
                } else {
                    BarUtils.setStatusBarLightMode(activity as Activity, false)
                    headerView.findViewById<View>(R.id.vTopBg).alpha =
                        (scrollHeight.toFloat() / changeHeight.toFloat())
                    mView.findViewById<ConstraintLayout>(R.id.toolbar).gone()
                }
            }
        })
    }

    private fun initBannerPager() {
        // Auto-playing banner; it is tied to the fragment lifecycle and draws its own indicator.
        bannerPager.setAutoPlay(true)
            .setIndicatorStyle(4)
            .setIndicatorSlideMode(4)
            .setLifecycleRegistry(lifecycle)
            .setIndicatorSliderGap(5.toPx())
            .setIndicatorSliderRadius(4.toPx(), 8.toPx())
            .setIndicatorSliderColor(
                WidgetUtils.getColor(requireContext(), R.color.white99),
                WidgetUtils.getColor(requireContext(), R.color.white)
            )
            .setAdapter(DapeiBannerAdapter())
            .create()
    }

    private fun initCategoryPager() {
        // The category menu does not auto-play; its built-in indicator is hidden and the
        // IndicatorView in the header is used instead.
        categoryPager.setAutoPlay(false)
            .setIndicatorVisibility(View.GONE)
            .setIndicatorView(headerView.findViewById<IndicatorView>(R.id.indicator))
            .setIndicatorStyle(2)
            .setIndicatorSlideMode(3)
            .setIndicatorSliderGap(5.toPx())
            .setIndicatorSliderRadius(8.toPx(), 8.toPx())
            .setIndicatorSliderColor(
                WidgetUtils.getColor(requireContext(), R.color.grayC1),
                WidgetUtils.getColor(requireContext(), R.color.green)
            )
            .setAdapter(HomeMenuAdapter())
            .create()
    }

    /**
     * Root layout; it must contain layoutRefresh, rcvRecommend and toolbar (with fakeStatusBar and
     * tab), which this fragment looks up by id.
     */
    override fun getLayoutResId(): Int = R.layout.fragment_home_recommend_new

}
