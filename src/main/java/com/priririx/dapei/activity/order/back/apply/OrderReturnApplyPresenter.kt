/*
 * Drives the order return screen: init reads the order details from the launch bundle, then
 * initView wires the view callbacks for item counts, reason selection and submission. Each count
 * change updates two maps keyed by goods position and recomputes the displayed total. Submitting
 * first makes sure a reason is chosen, then builds item id and count pairs and sends them with the
 * user token and order id through OrderModel.orderReturn, handling the reply on the main thread.
 * On success it shows a toast, sets the activity result and finishes the activity.
 */
package com.priririx.dapei.activity.order.back.apply

import android.os.Bundle
import androidx.lifecycle.ViewModelProviders
import com.priririx.dapei.bean.dto.OrderDetailsDTO
import com.priririx.dapei.common.OrderModel
import com.priririx.dapei.common.UserModel
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import java.math.BigDecimal
import tech.pririnor.common.base.BasePresenter
import tech.pririnor.common.util.RetrofitUtils

class OrderReturnApplyPresenter(private val view: OrderReturnApplyContract.View) : BasePresenter(),
    OrderReturnApplyContract.Presenter {

    /**
     * Scoped to the activity, so the reason list comes from the activity's ViewModel instance.
     */
    private val model = ViewModelProviders.of(view.getActivity()).get(OrderReturnApplyModel::class.java)
    private lateinit var orderDetailsDTO: OrderDetailsDTO
    private var reason: String? = null

    /**
     * Both maps are keyed by position in goodsList; entries are overwritten, and a count set back
     * to 0 removes its returnMap entry.
     */
    private val returnPriceMap: MutableMap<Int, BigDecimal> by lazy { mutableMapOf() }
    private val returnMap: MutableMap<Int, Int> by lazy { mutableMapOf() }

    /**
     * Must run before initView, because orderDetailsDTO is lateinit and initView reads it at once.
     */
    override fun init(bundle: Bundle) {
        orderDetailsDTO = bundle.getParcelable("orderDetails")!!
    }

    override fun initView() {

        view.initServiceView()
        view.initGoodsList()

        view.replaceGoodsListData(orderDetailsDTO.goodsList.toMutableList())

        view.setOnItemSelectNumChanged { position, selectNum, price ->
            if (selectNum > 0) returnMap[position] = selectNum else returnMap.remove(position)
            // A count of 0 leaves a zero entry here, so it adds nothing to the total; for example,
            // price 12.50 with count 3 stores 37.50.
            returnPriceMap[position] = price.multiply(BigDecimal(selectNum))
            updateTotalPrice()
        }

        view.setOnReasonClickListener {
            view.showSelectReasonView(model.reasons) {
                reason = it
                view.setReason(it)
            }
        }

        view.setOnReasonDetailsClickListener {
            view.showInputReasonDialog {
                // The details text is only shown in the view; orderReturn sends the selected
                // reason alone.
                view.setReasonDetailsView(it)
            }
        }

        view.setOnSubmitClickListener {
            // With no reason yet, submitting opens the picker, and the return is sent once a
            // reason is picked.
            if (reason.isNullOrEmpty()) {
                // 去选择退货原因
                view.showSelectReasonView(model.reasons) {
                    reason = it
                    view.setReason(it)

                    orderReturn()
                }
            } else {
                orderReturn()
            }
        }
    }

    private fun orderReturn() {
        if (reason.isNullOrEmpty()) {
            throw  IllegalArgumentException("reason is nullOrEmpty")
        }

        val goodsList = orderDetailsDTO.goodsList
        val list = mutableListOf<OrderModel.ItemInfo>()
        // No item has a count above 0, so there is nothing to return.
        if (returnMap.keys.size == 0) {
            view.toast("未选择退货商品")
            return
        }

        for (index in returnMap.keys) {
            // The map key is the position in goodsList, which turns into that item's id paired
            // with its count.
            list.add(OrderModel.ItemInfo(goodsList[index].itemId, returnMap[index]!!))
        }

        OrderModel.orderReturn(
            UserModel.getToken(view.getContext()),
            orderDetailsDTO.orderId,
            reason!!,
            list
        )
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                // On an error reply it stops here, so the activity stays open.
                if (RetrofitUtils.isErrorCheckViewVisible(view, it)) return@subscribe
                view.toast(it.message ?: "退货成功")
                view.getActivity().setResult(200)
                view.getActivity().finish()
            }
    }

    private fun updateTotalPrice() {
        var totalReturnPrice = 0.toBigDecimal()
        for (index in returnPriceMap.keys) {
            totalReturnPrice += returnPriceMap[index]!!
        }
        // Rounds to two decimals with half-even rounding, so a total of 37.5 is shown as "37.50".
        val totalPriceStr = totalReturnPrice.setScale(2, BigDecimal.ROUND_HALF_EVEN).toString()
        view.setTotalPrice(totalPriceStr)
    }

}
