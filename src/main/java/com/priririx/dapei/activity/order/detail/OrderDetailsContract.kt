/*
 * Sets out the parts of the order details screen: a model that fetches one order and holds it, a
 * view driven only through setters, show and hide calls and listener registration, and a
 * presenter. The view takes plain strings, lists and lambdas, so deciding what to show and
 * formatting prices and times stay outside it. User actions reach the other side only through the
 * listeners it is given.
 */
package com.priririx.dapei.activity.order.detail

import androidx.lifecycle.MutableLiveData
import com.priririx.dapei.bean.dto.CartGoodsDTO
import com.priririx.dapei.bean.dto.OrderDetailsDTO
import io.reactivex.rxjava3.core.Observable
import tech.pririnor.common.base.IBaseModel
import tech.pririnor.common.base.IBasePresenter
import tech.pririnor.common.base.IBaseView
import tech.pririnor.common.bean.ResponseBean

interface OrderDetailsContract {

    interface Model : IBaseModel {
        /**
         * Holds the latest fetched order details for observers.
         */
        val liveData: MutableLiveData<OrderDetailsDTO>
        val cancelOrderReasons:List<String>

        /**
         * Returns the request without subscribing; the view is passed so an implementation can
         * read the login token from its context.
         */
        fun getOrderInfo(view: IBaseView,orderId:Long): Observable<ResponseBean<OrderDetailsDTO>>
    }

    interface View: IBaseView {
        val rootView: android.view.View

        fun initRefreshView()

        fun setOnRefreshListener(listener: () -> Unit)

        fun finishRefresh()

        fun setOnRedPacketClickListener(listener: () -> Unit)

        fun setOnGoodsItemClickListener(listener: (id: String) -> Unit)

        fun setOnCopyClickListener(listener: (id: String) -> Unit)

        fun setStatusView(status: String)

        fun setPrompt(prompt: String)

        fun hideDeliverTimePrompt()

        fun setOrderId(id: String)

        fun setCreateTime(time: String)

        fun setDeliverTime(time: String)

        fun setPayType(type: String)

        fun setDeliverTimePrompt(prompt: String)

        fun setRemark(remark: String)

        fun hideRemark()

        fun setContact(contact: String)

        fun setAddress(address: String)

        /**
         * Each extra activity row is filled by one call and shown or hidden by a separate one.
         */
        fun setActiveSecondView(activeName: String, listener: () -> Unit)

        fun showActiveSecond(isShow: Boolean)

        fun setActiveThirdView(activeName: String, listener: () -> Unit)

        fun showActiveThird(isShow: Boolean)

        fun initGoodsListView()

        fun replaceGoodsListData(list: List<CartGoodsDTO>)

        fun setSubtotal(price: String)

        fun setCoupon(price: String)

        fun hideCoupon()

        fun setShippingCost(price: String)

        fun setActiveText(price: String)

        fun setOnCancelViewClickListener(listener: () -> Unit)

        fun setOnActiveViewClickListener(listener: () -> Unit)

        fun showCancelView()

        fun hideCancelView()

        fun showRedPacket(isShow: Boolean)

        fun setCancelViewText(text: String)
    }

    interface Presenter : IBasePresenter {
        fun getIncrementId():String?
    }
}
