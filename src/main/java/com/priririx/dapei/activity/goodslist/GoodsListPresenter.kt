/*
 * Presenter for a goods list screen that links the view's toolbar, refresh, load-more and cart
 * controls to navigation and paging, and draws goods and cart counts pushed through LiveData. The
 * page counter is shared state: refresh sets it to 1, load-more raises it, and the goods observer
 * reads it to decide between replacing and appending rows. observeLifeCycle must be given an owner
 * for any data to reach the view, and init(bundle) must run before couponId is read.
 */
package com.priririx.dapei.activity.goodslist

import android.content.Intent
import android.os.Bundle

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.OnLifecycleEvent

import com.priririx.dapei.activity.main.MainActivity
import com.priririx.dapei.activity.search.SearchActivity
import com.priririx.dapei.bean.dto.GoodsDTO
import com.priririx.dapei.common.CartModelNew

import tech.pririnor.common.base.BasePresenter
import tech.pririnor.common.extension.observe

class GoodsListPresenter(view: GoodsListContract.View) : GoodsListContract.Presenter, BasePresenter() {

    lateinit var view: GoodsListContract.View

    private var model: GoodsListContract.Model = GoodsListModel()

    private val goodsDTOLiveData = MutableLiveData<MutableList<GoodsDTO>>()

    /**
     * One-based page number, read when data arrives: after one refresh and two load-mores it is 3,
     * so the next list is appended.
     */
    private var page = 1

    private var sort:String = ""
    private lateinit var couponId: String

    init {
        this.view = view
    }

    override fun init(bundle: Bundle) {
        // A missing key yields an empty id, so the lateinit field is always set after this call.
        couponId = bundle.getString("couponId", "")
    }

    override fun initView() {
        initToolbarView()
        initRefreshView()
        initContentView()
        initCartView()
    }

    private fun initCartView() {
        view.setOnCartClickListener {
            MainActivity.startActivity(view.context, true)
        }
    }

    private fun initToolbarView() {
        view.initToolbar(
                title = "可用商品列表",
        ) {
            view.context.startActivity(Intent(view.context, SearchActivity::class.java))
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
        view.setOnGoodsSelectNumChangedListener { num, goodsId, isAdd -> }
    }

    override fun observeLifeCycle(lifecycleOwner: LifecycleOwner) {
        goodsDTOLiveData.observe(lifecycleOwner) {
            // A null list is ignored, which also leaves the refresh indicator running.
            it ?: return@observe
            view.finishRefresh()
            if (page == 1) {
                view.replaceContentData(it)
            } else {
                view.loadMoreContentData(it)
            }
        }
        CartModelNew.cartDataUpdateLiveData.observe(lifecycleOwner) {
            // A null update resets the badge to 0; otherwise the count comes from
            // CartModelNew.cartInfo, not from the emitted value.
            it ?: run {
                view.setCartNum(0)
                return@observe
            }
            view.setCartNum(CartModelNew.cartInfo.numActive)
        }
    }

    private fun refreshGoodsList(){
        page = 1
        getGoodsList()
    }

    private fun loadMoreGoodsList(){
        page++
        getGoodsList()
    }

    private fun getGoodsList() {

    }

    /**
     * Runs only if this presenter is added as an observer of a lifecycle, and then loads the first
     * page.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    fun onCreate() {

        refreshGoodsList()
    }

}
