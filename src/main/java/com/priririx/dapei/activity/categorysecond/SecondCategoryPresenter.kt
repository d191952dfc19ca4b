/*
 * Drives a second-level category screen that shows category tabs, a sort popup, a paged goods list
 * and a cart badge. init must run before initView and before the first request, because the tab,
 * toolbar and request code read the lateinit fields it fills from the Bundle. Every refresh,
 * load-more, tab switch or sort change sets page and calls getGoodsList. Its result goes into
 * goodsDTOLiveData, whose observer replaces the list on page 1 and appends on later pages. The
 * cart badge follows the shared CartModelNew LiveData.
 */
package com.priririx.dapei.activity.categorysecond

import android.content.Intent
import android.os.Bundle

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.OnLifecycleEvent

import com.priririx.dapei.activity.main.MainActivity
import com.priririx.dapei.activity.search.SearchActivity
import com.priririx.dapei.bean.dto.CategoryDTO
import com.priririx.dapei.bean.dto.GoodsDTO
import com.priririx.dapei.common.CartModelNew
import com.priririx.dapei.view.SecondCategorySortPopup
import com.flyco.tablayout.listener.CustomTabEntity

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers

import tech.pririnor.common.base.BasePresenter
import tech.pririnor.common.extension.observe
import tech.pririnor.common.util.RetrofitUtils
import tech.pririnor.common.widget.TabLayout

class SecondCategoryPresenter(var view: SecondCategoryContract.View)
    : BasePresenter(), SecondCategoryContract.Presenter {

    private val model: SecondCategoryContract.Model = SecondCategoryModel()
    private lateinit var tabData: List<CategoryDTO.CategoryItemDTO>
    private lateinit var categoryId: String
    private lateinit var title: String
    private var currentTabPosition = 0
    private val goodsDTOLiveData = MutableLiveData<List<GoodsDTO>>()
    /**
     * Page of the last request, starting at 1; the observer reads it to choose between replacing
     * and appending.
     */
    private var page = 1
    /**
     * Sort key sent to the model; the empty string stands for the default order.
     */
    private var sort = ""

    override fun init(bundle: Bundle) {
        // A missing tab list, category id or title throws at once, while a missing "position"
        // falls back to Bundle's default of 0.
        tabData = bundle.getParcelable<CategoryDTO.CategoryItemDTO>("categoryItem")?.child ?: throw NullPointerException()
        categoryId = bundle.getString("categoryId") ?: throw NullPointerException()
        title = bundle.getString("title") ?: throw NullPointerException()
        currentTabPosition = bundle.getInt("position")
    }

    override fun initView() {
        initToolbarView()
        initTabView()
        initFilterView()
        initRefreshView()
        initContentView()
        initCartView()
    }

    private fun initCartView() {
        view.setOnCartClickListener {
            MainActivity.startActivity(view.getContext(), true)
        }
    }

    private fun initToolbarView() {
        view.initToolbar(title) {
            view.getContext().startActivity(Intent(view.getContext(), SearchActivity::class.java))
        }
    }

    private fun initTabView() {
        val tabList = ArrayList<CustomTabEntity>()
        tabData.forEach {
            tabList.add(TabLayout.TabData(it.name))
        }
        view.initTabLayout(tabList, currentTabPosition) {
            // A tab switch changes only the category and restarts at page 1, so the current sort
            // carries over to the new tab.
            categoryId = tabData[it].categoryId
            view.finishRefresh()
            refreshGoodsList()
        }
    }

    /**
     * Maps a popup position to a model sort key and skips the request when that key is already
     * active; for example, choosing PRICE_LESS twice requests only once. DISCOUNT, and any
     * position that matches no branch, refresh again with the unchanged sort.
     */
    private fun changeSort(sortPosition: Int) {
        if (sortPosition == SecondCategorySortPopup.NORMAL) {
            if (sort.isEmpty()) {
                return
            }
            sort = ""
        } else if (sortPosition == SecondCategorySortPopup.PRICE_LESS) {
            if (sort == SecondCategoryContract.Model.PRICE_LESS) {
                return
            }
            sort = SecondCategoryContract.Model.PRICE_LESS
        } else if (sortPosition == SecondCategorySortPopup.PRICE_MOST) {
            if (sort == SecondCategoryContract.Model.PRICE_MORE) {
                return
            }
            sort = SecondCategoryContract.Model.PRICE_MORE
        } else if (sortPosition == SecondCategorySortPopup.DISCOUNT) {
            // Discount has no sort key; the list is refreshed with the current sort
        } else if (sortPosition == SecondCategorySortPopup.POPULAR) {
            if (sort == SecondCategoryContract.Model.POPULAR) {
                return
            }
            sort = SecondCategoryContract.Model.POPULAR
        }
        refreshGoodsList()
    }

    private fun initFilterView() {
        view.initFilterView()
        view.setOnSortDoneListener {
            changeSort(it)
        }
    }

    private fun initRefreshView() {
        view.initRefreshView()
        view.setOnRefreshListener {
            refreshGoodsList()
        }
        view.setOnLoadMoreListener {
            loadMoreGoodsList()
        }
    }

    private fun initContentView() {
        view.initContentView()
        // Selection changes of single goods are not handled here
        view.setOnGoodsSelectNumChangedListener { num: Int, goodsId: String, isAdd: Boolean ->

        }
    }

    override fun observeLifeCycle(lifecycleOwner: LifecycleOwner) {
        // Whether data replaces or appends depends on the shared page field, so page must still
        // hold the value of the request that produced this list; null lists are ignored.
        observe(goodsDTOLiveData, lifecycleOwner) {
            it ?: return@observe
            view.finishRefresh()
            if (page == 1) {
                view.replaceContentData(it)
            } else {
                view.loadMoreContentData(it)
            }
        }
        // A null update resets the badge to 0; otherwise the badge shows the active count kept in
        // CartModelNew.cartInfo.
        observe(CartModelNew.cartDataUpdateLiveData, lifecycleOwner) {
            if (it == null) {
                view.setCartNum(0)
                return@observe
            }
            view.setCartNum(CartModelNew.cartInfo.numActive)
        }
    }

    /**
     * The first page loads when the owner reaches ON_CREATE, which requires this presenter to be
     * registered as a lifecycle observer after init.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    fun onCreate() {
        refreshGoodsList()
    }

    private fun refreshGoodsList() {
        page = 1
        getGoodsList()
    }

    private fun loadMoreGoodsList() {
        // page is raised before the request, and getGoodsList lowers it again if the response is
        // dropped.
        page++
        getGoodsList()
    }

    private fun getGoodsList() {
        // Results are moved to the main thread because the LiveData value setter must run there.
        model.requestGoodsDatas(categoryId, sort, page)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    // When the error view is shown, the response is dropped and the list keeps its
                    // current data; the spinners stop and a failed page is asked for again by the
                    // next load-more.
                    if (RetrofitUtils.isErrorCheckViewVisible(view, it)) {
                        view.finishRefresh()
                        if (page > 1) page--
                        return@subscribe
                    }
                    view.finishRefresh()
                    // A null data field still reaches the LiveData, and the observer then drops
                    // it.
                    goodsDTOLiveData.value = it?.data
                }
    }
}
