/*
 * Declares the three roles of the goods list screen, so the activity, presenter and model meet
 * only through these interfaces. Model fetches one page of goods for a coupon id and lets a
 * lifecycle owner observe the current list. View covers screen setup, replacing and appending list
 * data, the cart count and listener hooks. Presenter declares no members.
 */
package com.priririx.dapei.activity.goodslist

import androidx.lifecycle.LifecycleOwner

import com.priririx.dapei.bean.dto.GoodsDTO

import io.reactivex.rxjava3.core.Observable

import tech.pririnor.common.base.IBaseView
import tech.pririnor.common.bean.ResponseBean

interface GoodsListContract {

    interface Model {

        fun requestGoodsDatas(couponId: String, page: Int): Observable<ResponseBean<List<GoodsDTO>>>

        fun observeContentData(lifecycleOwner: LifecycleOwner, listener: (MutableList<GoodsDTO>) -> Unit)

        companion object {
            const val NEW = "new"
            const val POPULAR = "hot"
            const val PRICE_MORE = "high-to-low"
            const val PRICE_LESS = "low-to-high"
        }
    }

    /**
     * Listener setters take plain lambdas, so the presenter never handles Android view or adapter
     * types.
     */
    interface View: IBaseView {
        fun initToolbar(title: String, onSearchClickListener: () -> Unit)
        fun initRefreshView()
        fun finishRefresh()
        fun setOnRefreshListener(listener: () -> Unit)
        fun setOnLoadMoreListener(listener: () -> Unit)
        fun initContentView()
        fun setOnGoodsSelectNumChangedListener(listener: (num: Int, goodsId: String, isAdd: Boolean) -> Unit)
        fun replaceContentData(data: MutableList<GoodsDTO>)
        fun loadMoreContentData(data: MutableList<GoodsDTO>)
        fun setCartNum(num: Int)
        fun setOnCartClickListener(listener: () -> Unit)
    }


    interface Presenter
}
