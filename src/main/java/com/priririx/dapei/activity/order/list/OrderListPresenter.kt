/*
 * Drives the order list screen: it picks an order status from the launch bundle or the selected
 * tab and asks the model for pages of that status with the user's token. Results come back through
 * the model's LiveData observer, which closes both loading indicators and then shows the whole
 * accumulated list, or a toast when the result is null.
 */
package com.priririx.dapei.activity.order.list

import android.os.Bundle
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.OnLifecycleEvent
import com.priririx.dapei.common.OrderModel.OrderSimpleStatus
import com.priririx.dapei.common.UserModel
import tech.pririnor.common.base.BasePresenter

class OrderListPresenter(private val view: OrderListContract.View) : BasePresenter(),
    OrderListContract.Presenter {


    private val model: OrderListContract.Model = OrderListModel()
    private var status = OrderSimpleStatus.ALL

    override fun init(bundle: Bundle) {
        // A bundle without the key gives 0.
        status = bundle.getInt("orderStatus")
    }

    override fun initView() {
        view.initRefreshView()
        view.initRcvView()
        // An index other than 0 to 3 keeps the previous status but still refreshes.
        view.initTabView {
            when (it) {
                0 -> {
                    status = OrderSimpleStatus.ALL
                }
                1 -> {
                    status = OrderSimpleStatus.WAIT_PAY
                }
                2 -> {
                    status = OrderSimpleStatus.WAIT_DELIVER
                }
                3 -> {
                    status = OrderSimpleStatus.WAIT_RECEIVE
                }
            }
            refreshData()
        }
        view.setTab(status)
        view.setRefreshListener {
            refreshData()
        }
        view.setLoadMoreListener {
            loadMoreData()
        }
    }

    override fun observeLifeCycle(lifecycleOwner: LifecycleOwner) {
        model.observeLiveData(lifecycleOwner) {
            view.finishRefresh()
            view.finishLoadMore()
            if (it == null) {
                view.toast("网络请求失败，请稍后重试")
                return@observeLiveData
            }
            // The model already joins the pages, so the full list replaces what is shown.
            view.replaceRcvData(it.list)
        }
    }

    override fun initData() {
        refreshData()
    }

    private fun refreshData() {
        model.refreshData(UserModel.getToken(view.context), status)
    }

    private fun loadMoreData() {
        model.loadMoreData(UserModel.getToken(view.context), status)
    }

    /**
     * Reloads the first page each time the screen starts again.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onStart() {
        refreshData()
    }
}
