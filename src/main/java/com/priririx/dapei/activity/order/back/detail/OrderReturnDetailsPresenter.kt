/*
 * Drives a return-order details screen. `init` reads the order id from the bundle, `initView`
 * wires the toolbar, goods list and pull-to-refresh, and `initData` runs the first fetch. Each
 * fetch fills the common fields, then picks one of three status layouts, and each layout binds its
 * own button handlers. Every network result is observed on the main thread and bound to the
 * activity lifecycle, so `init` must run before `initData` for the request to carry the right id.
 */
package com.priririx.dapei.activity.order.back.detail

import android.os.Bundle
import androidx.lifecycle.ViewModelProviders
import com.priririx.dapei.activity.main.MainActivity
import com.priririx.dapei.bean.dto.OrderReturnDTO
import com.priririx.dapei.common.OrderModel
import com.priririx.dapei.common.UserModel
import com.priririx.dapei.config.CommonConfig
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import tech.pririnor.common.base.BasePresenter
import tech.pririnor.common.bean.ResponseBean
import tech.pririnor.common.helper.Live
import tech.pririnor.common.util.IntentUtils
import tech.pririnor.common.util.RetrofitUtils

class OrderReturnDetailsPresenter(
    private val view: OrderReturnDetailsContract.View
) : BasePresenter(), OrderReturnDetailsContract.Presenter {

    /**
     * Scoped to `view.activity`, so any other caller asking that activity for this model class
     * gets the same instance.
     */
    private val model = ViewModelProviders.of(view.activity).get(OrderReturnDetailsModel::class.java)

    /**
     * Stays 0 until `init` runs, and `bundle.getLong` also yields 0 when the key is absent, so a
     * request would then be sent with id 0.
     */
    private var orderId: Long = 0

    override fun init(bundle: Bundle) {
        orderId = bundle.getLong("orderId")
    }

    override fun initView() {
        view.initToolbar()
        view.initGoodsListView()
        view.initRefreshView()
        // Pull-to-refresh reuses the same fetch that `initData` uses.
        view.setOnRefreshListener { requestData() }
    }

    override fun initData() {
        requestData()
    }

    private fun requestData() {
        model.getOrderReturnDetails(UserModel.token, orderId)
            .observeOn(AndroidSchedulers.mainThread())
            .compose(Live.bindLifecycle(view.activity))
            .subscribe { bean: ResponseBean<OrderReturnDTO>? ->
            view.finishRefresh()
            // `finishRefresh` has already run by this point, so the spinner stops even when an
            // error, a null bean or null data ends the callback here.
            if (RetrofitUtils.isError(view, bean)) return@subscribe
            bean ?: return@subscribe
            val data = bean.data ?: return@subscribe
            view.replaceGoodsListData(data.productList)
            view.setReason(data.reason)
            view.setNum(data.count.toString())
            view.setTime(data.createAt ?: "")
            view.setId(data.returnSn)
            view.setPrice(data.total)
            // 0: cancelled, 1: in process, 2: completed
            when (data.returnStatus) {
                OrderReturnDTO.RETURN_CANCEL -> updateReturnCancelUi(data)
                OrderReturnDTO.RETURN_PROCESS -> updateReturnProcessUi(data)
                OrderReturnDTO.RETURN_COMPLETE -> updateReturnCompleteUi(data)
            }
        }
    }

    private fun updateReturnProcessUi(data: OrderReturnDTO) {
        view.setStatusView("退货申请")
        view.setPrompt("请等待商家处理")
        view.setPositiveViewText("撤销申请")
        // The listener is rebound on every render of this status. After a successful cancel, the
        // screen is refetched so it switches to the new status layout.
        view.setOnPositiveViewClickListener {
            model.cancelReturnOrder(UserModel.token, data.returnId)
                .observeOn(AndroidSchedulers.mainThread())
                .compose(Live.bindLifecycle(view.activity))
                .subscribe { bean ->
                if (RetrofitUtils.isError(view, bean)) return@subscribe
                bean ?: return@subscribe
                if (bean.code == ResponseBean.SUCCESS) {
                    // Falls back to fixed text when the server sends no message.
                    view.toast(bean.message ?: "撤销成功")
                    requestData()
                }
            }
        }
        // Only this layout shows the negative button and the return prompt. The other two layouts
        // hide them explicitly because the views keep their state across refreshes.
        view.showNegativeView(true)
        view.setNegativeViewText("客服介入")
        view.setOnNegativeViewClickListener { IntentUtils.call(view.context, CommonConfig.servicePhone) }
        view.showReturnPrompt(true)
    }

    private fun updateReturnCancelUi(data: OrderReturnDTO) {
        // Hides views that an earlier in-process render may have shown.
        view.showNegativeView(false)
        view.showReturnPrompt(false)
        view.setStatusView("取消撤单")
        view.setPrompt("您已取消撤单")
        view.setPositiveViewText("再来一单")
        view.setOnPositiveViewClickListener {
            // Only errors are filtered out; any other response, including a null bean, opens
            // `MainActivity`.
            OrderModel.buyAgain(data.orderId)
                .observeOn(AndroidSchedulers.mainThread())
                .compose(Live.bindLifecycle(view.activity))
                .subscribe { bean ->
                if (RetrofitUtils.isError(view, bean)) return@subscribe
                MainActivity.startActivity(view.context, true)
            }
        }
    }

    private fun updateReturnCompleteUi(data: OrderReturnDTO) {
        // Same as the cancelled layout apart from the status and prompt text.
        view.showNegativeView(false)
        view.showReturnPrompt(false)
        view.setStatusView("退货/退款成功")
        view.setPrompt("商家已完成处理")
        view.setPositiveViewText("再来一单")
        view.setOnPositiveViewClickListener {
            OrderModel.buyAgain(data.orderId)
                .observeOn(AndroidSchedulers.mainThread())
                .compose(Live.bindLifecycle(view.activity))
                .subscribe { bean ->
                if (RetrofitUtils.isError(view, bean)) return@subscribe
                MainActivity.startActivity(view.context, true)
            }
        }
    }
}
