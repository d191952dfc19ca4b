/*
 * Ties the order list screen's view, which owns the tabs, the refresh and load-more indicators and
 * the list, to a model that reports each result through a LiveData observer.
 */
package com.priririx.dapei.activity.order.list

import androidx.lifecycle.LifecycleOwner
import com.priririx.dapei.bean.dto.OrderInfoDTO
import com.priririx.dapei.bean.dto.OrderListDTO
import tech.pririnor.common.base.IBaseView

interface OrderListContract {

    interface View : IBaseView {
        fun initTabView(listener: (Int) -> Unit)

        fun setTab(index: Int)

        fun getCurrentSelectedTab(): Int

        fun initRefreshView()

        fun setRefreshListener(listener: () -> Unit)

        fun setLoadMoreListener(listener: () -> Unit)

        fun finishRefresh()

        fun finishLoadMore()

        fun initRcvView()

        fun replaceRcvData(orderList: List<OrderInfoDTO>?)

        fun scrollTop()
    }

    interface Model {

        /**
         * The listener gets null when a request fails.
         */
        fun observeLiveData(lifecycleOwner: LifecycleOwner, listener: (OrderListDTO?) -> Unit)

        fun loadData(token: String, status: Int,page:Int)

        fun refreshData(token: String, status: Int)

        /**
         * Works out the next page itself, counted separately for each status.
         */
        fun loadMoreData(token: String, status: Int)

    }

    interface Presenter
}
