/*
 * Declares the model-view-presenter contract for the search results screen. The presenter uses
 * View to drive the UI: refresh state, cart count, goods list and keyword display. Model and
 * Presenter add nothing beyond their base types.
 */
package com.priririx.dapei.activity.search.result

import com.priririx.dapei.bean.dto.GoodsDTO

import tech.pririnor.common.base.IBasePresenter
import tech.pririnor.common.base.IBaseView

interface SearchResultContract {

    interface Model {

    }

    /**
     * Goods data calls expect initGoodsList first, and finishRefresh ends both refresh and
     * load-more.
     */
    interface View : IBaseView {

        /**
         * 设置刷新
         */
        fun initRefreshView()

        /**
         * 结束刷新
         */
        fun finishRefresh()

        /**
         * 监听刷新
         */
        fun setOnRefreshListener(listener: () -> Unit)

        /**
         * 监听上拉加载
         */
        fun setOnLoadMoreListener(listener: () -> Unit)

        /**
         * 设置购车数量
         */
        fun setCartNum(num: Int)

        /**
         * 监听购车点击
         */
        fun setOnCartClickListener(listener: () -> Unit)

        /**
         * 设置商品RecyclerView
         */
        fun initGoodsList()

        /**
         * 替换商品数据
         */
        fun replaceGoodsData(data: List<GoodsDTO>)

        /**
         * 加载更多商品数据
         */
        fun loadMoreGoodsData(data: List<GoodsDTO>)

        /**
         * 设置搜索关键词
         */
        fun setSearch(key: String)

        /**
         * 设置搜索框点击监听
         */
        fun setOnSearchViewClickListener(listener: () -> Unit)
    }

    /**
     * Has no members beyond IBasePresenter.
     */
    interface Presenter : IBasePresenter {

    }

}
