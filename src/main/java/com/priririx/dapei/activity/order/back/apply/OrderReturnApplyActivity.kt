/*
 * A refund request screen that acts as the passive View of OrderReturnApplyContract: it renders
 * goods, reasons and totals, and forwards every click to callbacks that the caller registers
 * through the setOn... methods. obtainPresenter hands this activity to the presenter. Quantity
 * changes in goods rows reach the caller only through numChangeListener, so
 * setOnItemSelectNumChanged must run before rows are bound, or earlier changes are dropped.
 * initGoodsList must run before replaceGoodsListData, which casts the list's adapter. Callers open
 * the screen for a result through the companion startActivity.
 */
package com.priririx.dapei.activity.order.back.apply

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bigkoo.pickerview.builder.OptionsPickerBuilder
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.priririx.dapei.R
import com.priririx.dapei.bean.dto.OrderDetailsDTO
import com.priririx.dapei.common.CommonUtils

import java.math.BigDecimal

import tech.pririnor.common.base.BaseActivity
import tech.pririnor.common.extension.load
import tech.pririnor.common.extension.setOnClickListener
import tech.pririnor.common.util.BarUtils
import tech.pririnor.common.util.LogUtils
import tech.pririnor.common.util.WidgetUtils
import tech.pririnor.view.AddToCartButton

class OrderReturnApplyActivity :
    BaseActivity<OrderReturnApplyContract.Presenter>(), OrderReturnApplyContract.View {

    /**
     * lazy defers the resource lookup until the reason picker first needs the colour, by which
     * point applicationContext is available.
     */
    private val colorGreen: Int by lazy { WidgetUtils.getColor(applicationContext, R.color.green) }
    private val colorWhite: Int by lazy { WidgetUtils.getColor(applicationContext, R.color.white) }

    private var inputReasonDialog: AlertDialog? = null
    /**
     * Time of the last input dialog opening. A starting value of 0 lets the first request through,
     * because any current millisecond time is far larger than 1000.
     */
    private var showTime: Long = 0L

    /**
     * 当选择数值有变化的时候 1. 选择的商品index 2. 拿到这个选中的商品的个数 3. 拿到单价
     */
    private var numChangeListener: ((Int, Int, BigDecimal) -> Unit)? = null

    override fun obtainPresenter(): OrderReturnApplyContract.Presenter {
        return OrderReturnApplyPresenter(this@OrderReturnApplyActivity)
    }

    override fun setContentViewResId(): Int {
        return R.layout.activity_order_return_apply
    }

    override fun initView() {
        BarUtils.setStatusBarCustom(findViewById<View>(R.id.fakeStatusBar))
        BarUtils.setStatusBarLightMode(this,true)

        findViewById<TextView>(R.id.tv_toolbar_title).text = "申请退款"
    }

    override fun initServiceView() {
        findViewById<ImageView>(R.id.iv_service).setOnClickListener(1000) {
            CommonUtils.callService(this@OrderReturnApplyActivity)
        }
    }

    override fun initGoodsList() {
        val recyclerView = findViewById<RecyclerView>(R.id.rcv_goods_list)
        recyclerView.layoutManager = LinearLayoutManager(recyclerView.context).apply {
            orientation = RecyclerView.VERTICAL
        }

        // Adapter is an inner class so that its rows can reach numChangeListener on this activity.
        recyclerView.adapter = Adapter().apply {
            openLoadAnimation()
        }

        recyclerView.addItemDecoration(
            DividerItemDecoration(recyclerView.context, DividerItemDecoration.VERTICAL).apply {
                setDrawable(
                    WidgetUtils.getDrawable(recyclerView.context, R.drawable.shape_height_5)
                )
            })
    }

    /**
     * Surrounding whitespace is trimmed, so a blank reason comes back as an empty string.
     */
    override fun getReason(): String {
        return findViewById<TextView>(R.id.tv_reason).text.trim().toString()
    }

    override fun setReason(reason: String) {
        findViewById<TextView>(R.id.tv_reason).apply {
            text = reason
        }
    }

    override fun setOnReasonClickListener(listener: () -> Unit) {
        findViewById<TextView>(R.id.tv_reason).setOnClickListener(1000L) {
            // The reason view is made unclickable for one second. If isStart is false when the
            // delay ends, it stays unclickable.
            findViewById<TextView>(R.id.tv_reason).isClickable = false
            findViewById<TextView>(R.id.tv_reason).postDelayed(
                {
                    if (!isStart) return@postDelayed
                    findViewById<TextView>(R.id.tv_reason).isClickable = true
                }, 1000
            )
            // The listener runs right away; only later taps are blocked.
            listener.invoke()
        }
    }

    override fun showSelectReasonView(reasons: List<String>, listener: (String) -> Unit) {
        // Only the first column index is used. For reasons ["A", "B"], picking the second row
        // passes "B" to the listener.
        val pickerView = OptionsPickerBuilder(this@OrderReturnApplyActivity) { options1, _, _, _ ->
            listener.invoke(
                reasons[options1]
            )
        }.setSubmitText("确定")
            .setCancelText("取消")
            .setTitleText("订单取消原因")
            .setTitleColor(colorGreen)
            .setSubmitColor(colorGreen)
            .setCancelColor(colorGreen)
            .setBgColor(colorWhite)
            .setContentTextSize(17)
            .setOutSideCancelable(true)
            .isDialog(false)
            .build<String>()
        pickerView.setPicker(reasons)
        pickerView.show()
    }

    override fun setTotalPrice(price: String) {
        findViewById<TextView>(R.id.tv_price).text = price
    }

    /**
     * A later call replaces the earlier listener. Until this is called, quantity changes go
     * nowhere.
     */
    override fun setOnItemSelectNumChanged(listener: (Int, Int, BigDecimal) -> Unit) {
        this.numChangeListener = listener
    }

    /**
     * replaceData swaps the whole list rather than appending to it.
     */
    override fun replaceGoodsListData(data: MutableList<OrderDetailsDTO.GoodsDTO>) {
        LogUtils.logi(data.toString())
        (findViewById<RecyclerView>(R.id.rcv_goods_list).adapter as Adapter).replaceData(data)
    }

    override fun setOnReasonDetailsClickListener(listener: () -> Unit) {
        findViewById<TextView>(R.id.tv_reason_details).setOnClickListener(1000) { listener.invoke() }
    }

    override fun showInputReasonDialog(listener: (String) -> Unit) {
        val currentTimeMillis = System.currentTimeMillis()
        // Requests that come within 1000 ms of the last opening are ignored. If the dialog opened
        // at t=5000, a request at 5600 returns here and one at 6000 goes through.
        if (currentTimeMillis - showTime < 1000) return
        val dialogView =
            LayoutInflater.from(this@OrderReturnApplyActivity)
                .inflate(R.layout.layout_dialog_input_text, null, false)
        // Confirm passes the trimmed text and then dismisses the dialog. Cancel only dismisses, so
        // the listener never runs.
        dialogView.findViewById<TextView>(R.id.tv_sure).setOnClickListener(1000) {
            listener.invoke(dialogView.findViewById<EditText>(R.id.et).text.trim().toString())
            inputReasonDialog?.dismiss()
        }
        dialogView.findViewById<TextView>(R.id.tv_cancel).setOnClickListener(1000) {
            inputReasonDialog?.dismiss()
        }
        // The dialog is kept so that both buttons can dismiss it. Each opening builds a new dialog
        // and overwrites this reference.
        inputReasonDialog = AlertDialog.Builder(this@OrderReturnApplyActivity)
            .setView(dialogView).show()
        showTime = currentTimeMillis
    }

    override fun setReasonDetailsView(reasonDetails: String) {
        findViewById<TextView>(R.id.tv_reason_details).text = reasonDetails
    }

    override fun setOnSubmitClickListener(listener: () -> Unit) {
        findViewById<TextView>(R.id.tv_submit).setOnClickListener(1000) {
            listener.invoke()
        }
    }

    inner class Adapter :
        BaseQuickAdapter<OrderDetailsDTO.GoodsDTO, BaseViewHolder>(R.layout.layout_order_return_item) {
        override fun convert(helper: BaseViewHolder, item: OrderDetailsDTO.GoodsDTO) {
            helper.itemView.apply {
                findViewById<ImageView>(R.id.iv_item_img).load(item.image)
                findViewById<TextView>(R.id.tv_item_title).text = item.name
                findViewById<TextView>(R.id.tv_item_subtitle).text = item.unit
                // The price is shown exactly as stored, with no rounding, unlike the value passed
                // to the listener.
                findViewById<TextView>(R.id.tv_item_price).text = "￥${item.price}"

                findViewById<AddToCartButton>(R.id.button_num).run {
                    setCouldChange(true)
                    setPrompt("申请退货")
                    setPromptTextSizeDp(12f)
                    setPromptBgColor(WidgetUtils.getColor(context,R.color.green))
                    setPromptTextColor(WidgetUtils.getColor(context,R.color.white))
                    setAddImageRes(R.drawable.cart_add)
                    setSubImageRes(R.drawable.cart_sub)
                    // The item's ordered count becomes the stepper's maxNum.
                    maxNum = item.num
                    // Rows are recycled, so listeners added while binding an earlier item are
                    // cleared before a new one is added.
                    removeAllListener()
                    // The position is read when the change happens, not when the row was bound.
                    // The price is scaled half-even to two places: 2.125 becomes 2.12 and 2.375
                    // becomes 2.38. isAdd is ignored.
                    addNumChangeListener { num, isAdd ->
                        numChangeListener?.invoke(helper.adapterPosition, num, BigDecimal(item.price).setScale(2, BigDecimal.ROUND_HALF_EVEN))
                    }
                }
            }

        }
    }


    companion object {
        fun startActivity(activity: Activity, requestCode: Int, orderDetailsDTO: OrderDetailsDTO) {
            val intent = Intent(activity, OrderReturnApplyActivity::class.java).apply {
                // The receiving side has to read the Bundle under "data" and then the parcelable
                // under "orderDetails".
                putExtra("data", Bundle().apply { putParcelable("orderDetails", orderDetailsDTO) })
            }
            // The result comes back to the caller's onActivityResult with this requestCode.
            activity.startActivityForResult(intent, requestCode)
        }

    }
}
