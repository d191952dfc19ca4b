/*
 * Defines the model-view-presenter contract for the category goods screen. The Model fetches one
 * page of goods for a category id. The View lists the widget operations the screen exposes, and
 * the Presenter is an empty marker type.
 */
package com.priririx.dapei.activity.recommenddetails

import com.priririx.dapei.bean.dto.CategoryListDTO
import com.priririx.dapei.bean.dto.GoodsDTO
import io.reactivex.rxjava3.core.Observable
import tech.pririnor.common.base.IBaseView
import tech.pririnor.common.bean.ResponseBean

interface RecommendDetailsContract {

    interface Model {
        /**
         * 按分类分页获取商品列表
         */
        fun getGoodsList(id: String, page: Int): Observable<ResponseBean<CategoryListDTO>>
    }

    interface View : IBaseView {
        fun setTitle(title: String)
        /**
         * 初始化下拉刷新控件
         */
        fun initRefreshView()

        /**
         * 结束刷新loading
         */
        fun finishRefresh()

        /**
         * 设置下拉刷新监听
         * @param listener
         */
        fun setOnRefreshListener(listener: () -> Unit)

        /**
         * 设置加载更多监听
         * @param listener
         */
        fun setOnLoadMoreListener(listener: () -> Unit)

        /**
         * 设置主题背景图
         */
        fun setBannerImage(image: String)


        /**
         * 初始化商品列表视图
         */
        fun initGoodsListView()


        /**
         * 刷新列表
         * @param data
         */
        fun refreshGoodsListView(data: List<GoodsDTO>)

        /**
         * 往列表中添加更多数据
         * @param data
         */
        fun loadMoreGoodsListView(data: List<GoodsDTO>)

        /**
         * 初始化结算栏
         */
        fun initCartView()


        /**
         * Sets the handler for taps on the cart bar's button.
         */
        fun setOnCartClickListener(listener: () -> Unit)

        /**
         * 设置当前选中的商品数量和价格
         * */
        fun setCurrentCartNumAndPrice(num: Int, price: String)

        /**
         * 设置购物车中总的商品数量
         * */
        fun setTotalCartNum(num: Int)
    }

    /**
     * Declares no methods, so code that needs presenter behaviour, such as the activity's
     * onRestart, must cast to the concrete class.
     */
    interface Presenter {

    }
}
