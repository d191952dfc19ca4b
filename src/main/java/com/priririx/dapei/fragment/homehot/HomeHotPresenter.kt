/*
 * Drives the goods list for one home section. Pull-to-refresh asks the model for page 1 and
 * load-more asks for the next page, and the model's LiveData result either replaces or extends the
 * adapter's items. The first banner image becomes the list header, sized to the screen width. The
 * section id comes from the bundle key ID, and init must set it before model is first used,
 * because model is built lazily from it. Tab names from HomeModel's tab LiveData are passed to the
 * view's initTab.
 */
package com.priririx.dapei.fragment.homehot

import android.os.Bundle
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.priririx.dapei.adapter.recyclerview.GoodsListAdapter
import com.priririx.dapei.fragment.home.HomeModel
import tech.pririnor.common.base.BasePresenter
import tech.pririnor.common.extension.load
import tech.pririnor.common.extension.observe
import tech.pririnor.common.util.ScreenUtils
import tech.pririnor.common.util.WidgetUtils
import com.priririx.dapei.R

/**
 * Describe: p层实现类
 */
class HomeHotPresenter(private val view:HomeHotContract.View):BasePresenter(),HomeHotContract.Presenter{

    /**
     * Page currently requested; 1 means a refresh that replaces the list.
     */
    private var page = 1
    private var id = 0
    private val model:HomeHotContract.Model by lazy { HomeHotModel(id) }

    override fun init(bundle: Bundle) {
        id = bundle.getInt("ID")
    }

    override fun observeLifeCycle(lifecycleOwner: LifecycleOwner) {
        observe(model.liveData, lifecycleOwner) {
            view.refreshView.apply {
                finishRefresh()
                finishLoadMore()
            }
            // Refresh and load-more indicators stop on every result. A result without a banner, as
            // a failed request gives, is then dropped, list included, and its page asked for again
            // by the next load-more.
            if(it==null || it.banner.isEmpty()) {
                if (page > 1) page--
                return@observe
            }
            // The cast relies on initRecyclerView having installed a GoodsListAdapter.
            val adapter =  view.recyclerView.adapter as GoodsListAdapter
            if(page == 1)
                adapter.replaceData(it.list)
            else
                adapter.loadMoreData(it.list)

            // Scales the header to the screen width while keeping the image's aspect ratio, using
            // integer math with the multiply first: a 750x300 image on a 1080-pixel screen gets
            // height 1080*300/750 = 432.
            view.headerView.load(it.banner[0].image){  drawable ->
                view.headerView.layoutParams.also { layoutParams ->
                    layoutParams.width = ScreenUtils.getScreenWidth()
                    layoutParams.height = layoutParams.width * drawable.intrinsicHeight / drawable.intrinsicWidth
                }
            }

        }

        // Uses the fragment as lifecycle owner; a null or empty tab list keeps the current tabs.
        observe(HomeModel.getHomeTabLiveData(), view.fragment) {
            if(it == null || it.isEmpty()) return@observe
            view.initTab(
                it.map { homeTabDTO ->
                    homeTabDTO.name
                }
            )
        }
    }
    override fun initView() {
        initRefreshView()
        initRecyclerView()
    }

    private fun initRefreshView(){
        view.refreshView.apply {
            setOnRefreshListener { refreshData() }
            setOnLoadMoreListener { loadMoreData() }
        }
    }

    private fun refreshData() {
        page = 1
        requestData()
    }

    private fun loadMoreData() {
        ++page
        requestData()
    }

    private fun requestData() {
        // The result comes back through the LiveData observed in observeLifeCycle, not from this
        // call.
        model.requestData(page)
    }

    private fun initRecyclerView(){
        view.recyclerView.apply {
            setHasFixedSize(true)
            layoutManager = LinearLayoutManager(view.fragment.context,RecyclerView.VERTICAL,false)
            val goodsListAdapter = GoodsListAdapter().apply {
                // The fragment's header image is added here, so headerView must already be set
                // when initView runs.
                addHeaderView(view.headerView)
                setOnItemSelectNumChangedListener { _, _, _ ->
                }
            }
            adapter = goodsListAdapter
            addItemDecoration(DividerItemDecoration(context,DividerItemDecoration.VERTICAL).apply {
                setDrawable(WidgetUtils.getDrawable(context, R.drawable.shape_height_1_solid_gray_f7))
            })
        }
    }

    /**
     * The first load is a refresh, requesting page 1.
     */
    override fun initData() {
        refreshData()
    }
}
