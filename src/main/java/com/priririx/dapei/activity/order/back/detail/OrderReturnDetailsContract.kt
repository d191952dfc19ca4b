/*
 * Ties together the three roles of the order-return details screen. The presenter drives the View
 * through these fine-grained setters and callbacks, and it gets its data from the Model as
 * Observables of ResponseBean. Presenter adds nothing to IBasePresenter.
 */
package com.priririx.dapei.activity.order.back.detail

import com.priririx.dapei.bean.dto.CartGoodsDTO
import com.priririx.dapei.bean.dto.OrderReturnDTO
import com.google.gson.JsonElement
import io.reactivex.rxjava3.core.Observable
import tech.pririnor.common.base.IBasePresenter
import tech.pririnor.common.base.IBaseView
import tech.pririnor.common.bean.ResponseBean

interface OrderReturnDetailsContract {

    /**
     * Every setter takes display-ready strings, so formatting beyond unit and currency marks is
     * left to the caller.
     */
    interface View: IBaseView{
        fun initToolbar()
        fun initRefreshView()
        fun finishRefresh()
        fun setOnRefreshListener(listener:() -> Unit)
        fun setStatusView(status:String)
        fun setPrompt(prompt:String)
        fun showNegativeView(show:Boolean)
        fun setNegativeViewText(text:String)
        fun setOnNegativeViewClickListener(listener:() -> Unit)
        fun setPositiveViewText(text:String)
        fun setOnPositiveViewClickListener(listener:() -> Unit)
        fun showReturnPrompt(show: Boolean)
        fun initGoodsListView()
        fun setOnGoodsItemClickListener(listener:(productId:String) -> Unit)
        fun replaceGoodsListData(datas:List<CartGoodsDTO>)
        fun setReason(reason:String)
        fun setNum(num:String)
        fun setTime(time:String)
        fun setId(id:String)
        fun setPrice(price:String)
    }

    interface Presenter: IBasePresenter

    /**
     * Both calls need the user token, and they are keyed by different ids: the details by the
     * numeric order id, the cancel by the return id string.
     */
    interface Model{
        fun getOrderReturnDetails(token: String,orderId:Long):Observable<ResponseBean<OrderReturnDTO>>
        fun cancelReturnOrder(token:String,returnId:String):Observable<ResponseBean<JsonElement>>
    }
}
