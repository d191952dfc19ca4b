/*
 * Runs the search screen: initView wires the view's history-clear and search callbacks, initData
 * loads history and hot keywords, and search turns a keyword into a results screen. Every model
 * stream is observed on the Android main thread and bound to the view's activity lifecycle before
 * its result reaches the view. Search history is read from and cleared in the SharedPreferences
 * file "search", so clear, search and history loading all share one store. History is reloaded on
 * each ON_START, so the list is refreshed when the user returns to this screen.
 */
package com.priririx.dapei.activity.search

import android.content.Context

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.OnLifecycleEvent

import com.priririx.dapei.activity.search.result.SearchResultActivity

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers

import tech.pririnor.common.base.BasePresenter
import tech.pririnor.common.helper.Live
import tech.pririnor.common.util.RetrofitUtils

class SearchPresenter(
        private val view: SearchContract.View
) : BasePresenter(), SearchContract.Presenter {

    /**
     * Created here rather than injected, so every presenter instance has its own SearchModel.
     */
    private val model: SearchContract.Model = SearchModel()

    override fun initView() {
        this.view.initSearchHistoryView()
        // Clearing empties the stored history and then empties the view list directly, without
        // reloading history from the model.
        this.view.setOnClearSearchHistoryClickListener {
            val sp = this.view.context.getSharedPreferences("search", Context.MODE_PRIVATE)
            this.model.clearHistory(sp)
            this.view.replaceHistoryData(emptyList())
        }
        this.view.initPopularSearchView()
        this.view.setOnSearchClickListener {
            this.search(it)
        }
    }

    /**
     * 搜索
     */
    override fun search(key: String) {
        // A key such as "   " trims to empty, so it is rejected with a toast before preferences or
        // the model are touched.
        if (key.trim().isEmpty()) {
            this.view.toast("搜索关键词不能为空")
            return
        }
        // The same "search" preferences are passed to the model together with the key and the
        // literal 1.
        val sp = this.view.context.getSharedPreferences("search", Context.MODE_PRIVATE)
        this.model.search(sp, key, 1)
                .observeOn(AndroidSchedulers.mainThread())
                .compose(Live.bindLifecycle(this.view.activity))
                .subscribe {
                    // When the error check reports a problem it has already handled the view, so
                    // the handler stops. Otherwise the response and its data are dereferenced
                    // without further checks.
                    if (RetrofitUtils.isErrorCheckViewVisibleAndData(this.view, it)) {
                        return@subscribe
                    }
                    // A response with zero goods only shows a toast and stays on this screen, so
                    // no results screen opens.
                    if (it!!.data!!.goodsList.isEmpty()) {
                        this.view.toast("搜索结果为空")
                        return@subscribe
                    }
                    // Passes the untrimmed key, so "  shoes " reaches the results screen with its
                    // spaces.
                    SearchResultActivity.startActivity(this.view.context, key, it.data!!)
                }
    }

    override fun initData() {
        this.getSearchHistory()
        this.model.getHotKey()
                .observeOn(AndroidSchedulers.mainThread())
                .compose(Live.bindLifecycle(this.view.activity))
                .subscribe {
                    if (RetrofitUtils.isErrorCheckViewVisible(this.view, it, "获取热门搜索失败")) {
                        return@subscribe
                    }
                    // A null list becomes empty, so the popular-search view is cleared rather than
                    // left stale.
                    this.view.replacePopularSearchData(it!!.data ?: emptyList())
                }
    }

    private fun getSearchHistory() {
        val sp = this.view.context.getSharedPreferences("search", Context.MODE_PRIVATE)
        this.model.getSearchHistory(sp)
                .observeOn(AndroidSchedulers.mainThread())
                .compose(Live.bindLifecycle(this.view.activity))
                .subscribe {
                    if (RetrofitUtils.isErrorCheckViewVisible(this.view, it, "获取搜索历史失败")) {
                        return@subscribe
                    }
                    this.view.replaceHistoryData(it.data ?: emptyList())
                }
    }

    /**
     * Fires only if this presenter is registered as a lifecycle observer. It reloads history so
     * searches made elsewhere show up on return.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onStart() {
        this.getSearchHistory()
    }

}
