/*
 * Pages through goods for the favorites screen. Refresh resets page to 1 and load-more increments
 * it, and both lead into requestData. The page field is shared state that is read again when the
 * reply arrives, to choose between replacing and appending rows.
 */
package com.priririx.dapei.activity.favorite

import com.priririx.dapei.common.UserModel

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers

import tech.pririnor.common.base.BasePresenter
import tech.pririnor.common.helper.Live
import tech.pririnor.common.util.RetrofitUtils

class FavoritePresenter(private val view: FavoriteContract.View) : BasePresenter(), FavoriteContract.Presenter {

    private val model: FavoriteContract.Model = FavoriteModel()

    private var page = 1

    override fun initView() {
        view.initRefreshView()
        view.setOnRefreshListener {
            refreshData()
        }
        view.setOnLoadMoreListener {
            loadMoreData()
        }
        view.initGoodsList()
    }

    override fun initData() {
        refreshData()
    }

    private fun refreshData() {
        page = 1
        requestData()
    }

    private fun loadMoreData() {
        // Incremented before the request, so the reply handler sees the new number; for example, 1
        // becomes 2 and the data is appended.
        page++
        requestData()
    }

    private fun requestData() {
        model.getFavoriteGoodsList(UserModel.token, page)
            .observeOn(AndroidSchedulers.mainThread())
            .compose(Live.bindLifecycle(view.activity))
            .subscribe {
                // Indicators stop first so they end even when the reply is an error and the
                // handler returns early.
                view.finishRefresh()
                if (RetrofitUtils.isError(view, it)) return@subscribe
                if (page == 1) {
                    val data = it.data
                    // A null or empty first page shows a hint and leaves any existing rows
                    // untouched.
                    if (data.isNullOrEmpty()) {
                        view.toast("还没有常用商品，快去购物吧")
                    } else {
                        view.replaceGoodsData(data)
                    }
                } else {
                    val data = it.data
                    if (data.isNullOrEmpty()) {
                        view.toast("没有更多常用商品啦")
                    } else {
                        view.loadMoreGoodsData(data)
                    }
                }
            }
    }
}
