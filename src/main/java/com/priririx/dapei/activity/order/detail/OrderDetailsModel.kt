/*
 * Backs the order details screen as an AndroidX ViewModel. It hands out the order request from
 * OrderModel, using the token read from the given view's context, and keeps a fixed list of
 * cancellation reasons and a LiveData that starts empty.
 */
package com.priririx.dapei.activity.order.detail

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.priririx.dapei.bean.dto.OrderDetailsDTO
import com.priririx.dapei.common.OrderModel
import com.priririx.dapei.common.UserModel
import io.reactivex.rxjava3.core.Observable
import tech.pririnor.common.base.IBaseView
import tech.pririnor.common.bean.ResponseBean

class OrderDetailsModel : ViewModel(), OrderDetailsContract.Model {

    override val liveData: MutableLiveData<OrderDetailsDTO> = MutableLiveData()

    override val cancelOrderReasons: List<String> =
        listOf("不想买了", "信息填写错误，重新购买", "忘记使用优惠券", "在线支付遇到问题", "其他原因")

    override fun getOrderInfo(view : IBaseView,orderId: Long): Observable<ResponseBean<OrderDetailsDTO>> = OrderModel.getOrderInfo(UserModel.getToken(view.context), orderId)
}
