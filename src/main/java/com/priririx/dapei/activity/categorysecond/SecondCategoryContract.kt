/*
 * Defines the roles of the second-level category screen as nested interfaces. Model fetches one
 * page of goods and lets callers observe goods lists. View holds the setup, callback and data
 * methods that SecondCategoryActivity implements. Presenter is the type the activity creates in
 * obtainPresenter.
 */
package com.priririx.dapei.activity.categorysecond

import androidx.lifecycle.LifecycleOwner
import com.priririx.dapei.bean.dto.GoodsDTO
import com.flyco.tablayout.listener.CustomTabEntity
import io.reactivex.rxjava3.core.Observable
import java.util.ArrayList
import tech.pririnor.common.base.IBaseView
import tech.pririnor.common.bean.ResponseBean

interface SecondCategoryContract {

    interface Model {
        /**
         * Sort keys a caller can pass as sort to requestGoodsDatas; SecondCategoryModel sends the
         * chosen value unchanged as the sort_column field.
         */
        companion object {
            const val NEW = "new"
            const val PRICE_LESS = "low-to-high"
            const val PRICE_MORE = "high-to-low"
            const val POPULAR = "hot"
        }

        //请求商品列表数据(通用)
        fun requestGoodsDatas(
                categoryId: String,
                sort: String,
                page: Int,
        ): Observable<ResponseBean<List<GoodsDTO>>>

        /**
         * Goods lists reach the listener through the given lifecycle owner instead of being
         * returned.
         */
        fun observeContentData(
                lifecycleOwner: LifecycleOwner,
                listener: (List<GoodsDTO>) -> Unit
        )
    }

    interface View : IBaseView {
        //初始化toolbar
        fun initToolbar(title: String, onSearchClickListener: () -> Unit)

        //初始化顶部按钮
        fun initTabLayout(
                data: ArrayList<CustomTabEntity>,
                currentTabPosition: Int,
                onTabSelectListener: (Int) -> Unit
        )

        /**
         * The listener receives an Int from the sort popup, while requestGoodsDatas takes a
         * String, so the caller must map one to the other, for example onto the constants above.
         */
        fun setOnSortDoneListener(listener: (Int) -> Unit)

        //初始化刷新控件
        fun initRefreshView()

        //初始化商品列表
        fun initContentView()

        //初始化顶部控件
        fun initFilterView()

        fun finishRefresh()

        fun setOnRefreshListener(listener: () -> Unit)

        fun setOnLoadMoreListener(listener: () -> Unit)

        /**
         * Arguments are the new count, goods id, and whether the quantity went up (true) or down.
         */
        fun setOnGoodsSelectNumChangedListener(listener: (Int, String, Boolean) -> Unit)

        fun replaceContentData(data: List<GoodsDTO>)

        fun loadMoreContentData(data: List<GoodsDTO>)

        fun setCartNum(num: Int)

        fun setOnCartClickListener(listener: () -> Unit)
    }

    /**
     * Declares no members; the screen's behaviour lives in the implementing class that
     * obtainPresenter returns.
     */
    interface Presenter {

    }
}
