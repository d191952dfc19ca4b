/*
 * An order-details screen that serves as the passive View half of OrderDetailsContract;
 * obtainPresenter creates an OrderDetailsPresenter bound to it. The presenter fills the screen
 * through the set/show/hide methods and registers its reactions through the setOn...Listener
 * methods, which this activity attaches to widgets. Widgets are looked up with findViewById on
 * every call, and the goods-item callback is the only listener kept in a field. The screen is
 * opened through the companion startActivity, which packs the order id and red-packet flag into a
 * nested Bundle.
 */
package com.priririx.dapei.activity.order.detail

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.priririx.dapei.R
import com.priririx.dapei.activity.settlement.SettlementActivity
import com.priririx.dapei.bean.dto.CartGoodsDTO
import com.priririx.dapei.util.MeiqiaUtils
import tech.pririnor.common.base.BaseActivity
import tech.pririnor.common.extension.gone
import tech.pririnor.common.extension.setOnClickListener
import tech.pririnor.common.extension.show
import tech.pririnor.common.widget.RefreshLayout

class OrderDetailsActivity : BaseActivity<OrderDetailsContract.Presenter>(), OrderDetailsContract.View {
    override fun obtainPresenter(): OrderDetailsContract.Presenter {
        return OrderDetailsPresenter(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        findViewById<TextView>(R.id.tv_toolbar_title).text = "订单详情"
        findViewById<TextView>(R.id.tv_toolbar_title).show()
        // The presenter may still be null when tapped; in that case null is passed as the
        // increment id instead of failing.
        findViewById<ImageView>(R.id.iv_service).setOnClickListener(1_000L) {
            MeiqiaUtils.startActivity(this, presenter?.getIncrementId())
        }
    }

    override fun initGoodsListView() {
        findViewById<RecyclerView>(R.id.rcv_goods_list).apply {
            layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
            // Reuses the settlement screen's product adapter. replaceGoodsListData casts the
            // list's adapter to this type, so this method must run before any data is pushed.
            adapter = SettlementActivity.ProductListAdapter().apply {
                openLoadAnimation()
                // Items are read back as CartGoodsDTO and goodsId is force-unwrapped, so each item
                // must carry a non-null goodsId. If no listener has been registered, the tap is
                // ignored.
                setOnItemClickListener { adapter, _, position ->
                    onGoodsItemClickListener?.invoke((adapter.data[position] as CartGoodsDTO).goodsId!!)
                }
            }
        }
    }

    /**
     * Read only when an item is tapped, so it may be registered before or after initGoodsListView.
     */
    private var onGoodsItemClickListener: ((String) -> Unit)? = null

    override fun setOnGoodsItemClickListener(listener: (String) -> Unit) {
        this.onGoodsItemClickListener = listener
    }

    /**
     * If initGoodsListView has not run, the adapter is null and the cast throws.
     */
    override fun replaceGoodsListData(datas: List<CartGoodsDTO>) {
        (findViewById<RecyclerView>(R.id.rcv_goods_list)
                .adapter as SettlementActivity.ProductListAdapter)
                .replaceData(datas)
    }

    /**
     * Pull-to-refresh is on and load-more is off. finishRefresh still closes both indicators.
     */
    override fun initRefreshView() {
        findViewById<RefreshLayout>(R.id.layout_refresh)
                .setEnableRefresh(true)
                .setEnableLoadMore(false)
    }

    override fun finishRefresh() {
        findViewById<RefreshLayout>(R.id.layout_refresh).run {
            // Inside run the RefreshLayout is the nearer receiver, so this calls the layout's
            // method rather than recursing into the activity's finishRefresh.
            finishRefresh()
            finishLoadMore()
        }
    }

    override fun setOnRefreshListener(listener: () -> Unit) {
        findViewById<RefreshLayout>(R.id.layout_refresh).setOnRefreshListener {
            listener()
        }
    }

    override fun setOnCancelViewClickListener(listener: () -> Unit) {
        findViewById<TextView>(R.id.tv_negative).setOnClickListener(1_000) {
            listener()
        }
    }

    override fun setOnActiveViewClickListener(listener: () -> Unit) {
        findViewById<TextView>(R.id.tv_active).setOnClickListener(1_000) {
            listener()
        }
    }

    override fun setOnCopyClickListener(listener: (String) -> Unit) {
        findViewById<TextView>(R.id.tv_copy_order_id).setOnClickListener(1_000) {
            // The id is taken from the displayed text when the tap happens, so it reflects the
            // last setOrderId call and is an empty string if none was made.
            val orderId = findViewById<TextView>(R.id.tv_order_id).text.trim().toString()
            listener(orderId)
        }
    }

    override fun setStatusView(status: String) {
        findViewById<TextView>(R.id.tv_order_status).text = status
    }

    override fun setPrompt(prompt: String) {
        findViewById<TextView>(R.id.tv_prompt).text = prompt
    }

    /**
     * Targets tv_delivered_time_ (trailing underscore), which hideDeliverTimePrompt also hides;
     * setDeliverTime writes to the separate tv_delivered_time.
     */
    override fun setDeliverTimePrompt(deliverTime: String) {
        findViewById<TextView>(R.id.tv_delivered_time_).text = deliverTime
    }

    override fun hideDeliverTimePrompt() {
        findViewById<TextView>(R.id.tv_delivered_time_).gone()
    }

    override fun showCancelView() {
        findViewById<TextView>(R.id.tv_negative).show()
    }

    override fun hideCancelView() {
        findViewById<TextView>(R.id.tv_negative).gone()
    }

    override fun setCancelViewText(text: String) {
        findViewById<TextView>(R.id.tv_negative).text = text
    }

    /**
     * Makes the view visible as well as setting its text. No method here hides it again.
     */
    override fun setActiveText(active: String) {
        findViewById<TextView>(R.id.tv_active).show()
        findViewById<TextView>(R.id.tv_active).text = active
    }

    override fun setShippingCost(cost: String) {
        findViewById<TextView>(R.id.tv_shipping_cost).text = cost
    }

    /**
     * Shows the same three views that hideCoupon hides; for example, a coupon of "5.00" is
     * displayed as "-￥5.00".
     */
    override fun setCoupon(coupon: String) {
        findViewById<ImageView>(R.id.iv_coupon_icon).show()
        findViewById<TextView>(R.id.tv_coupon_price).show()
        findViewById<TextView>(R.id.tv_prompt_coupon_price).show()
        findViewById<TextView>(R.id.tv_coupon_price).text = "-￥$coupon"
    }

    override fun hideCoupon() {
        findViewById<ImageView>(R.id.iv_coupon_icon).gone()
        findViewById<TextView>(R.id.tv_coupon_price).gone()
        findViewById<TextView>(R.id.tv_prompt_coupon_price).gone()
    }

    override fun setSubtotal(subtotal: String) {
        findViewById<TextView>(R.id.tv_subtotal).text = subtotal
    }

    override fun setDeliverTime(deliverTime: String) {
        findViewById<TextView>(R.id.tv_delivered_time).text = deliverTime
    }

    override fun setContact(contact: String) {
        findViewById<TextView>(R.id.tv_contact).text = contact
    }

    override fun setAddress(address: String) {
        findViewById<TextView>(R.id.tv_address).text = address
    }

    override fun setOrderId(orderId: String) {
        findViewById<TextView>(R.id.tv_order_id).text = orderId
    }

    override fun setCreateTime(createTime: String) {
        findViewById<TextView>(R.id.tv_create_time).text = createTime
    }

    override fun setPayType(payType: String) {
        findViewById<TextView>(R.id.tv_pay_type).text = payType
    }

    /**
     * Hides both the label and the value. setRemark only sets text and does not make them visible
     * again.
     */
    override fun hideRemark() {
        findViewById<TextView>(R.id.tv_prompt_remark).gone()
        findViewById<TextView>(R.id.tv_remark).gone()
    }

    override fun setRemark(remark: String) {
        findViewById<TextView>(R.id.tv_remark).text = remark
    }

    override fun showActiveSecond(show: Boolean) {
        if (show) {
            findViewById<TextView>(R.id.tv_active_second).show()
        } else {
            findViewById<TextView>(R.id.tv_active_second).gone()
        }
    }

    override fun showActiveThird(show: Boolean) {
        if (show) {
            findViewById<TextView>(R.id.tv_active_third).show()
        } else {
            findViewById<TextView>(R.id.tv_active_third).gone()
        }
    }

    /**
     * Sets only the text and the click action; whether the view is visible is decided separately
     * by showActiveSecond.
     */
    override fun setActiveSecondView(content: String, onClickListener: () -> Unit) {
        findViewById<TextView>(R.id.tv_active_second).run {
            text = content
            setOnClickListener(1_000) { onClickListener.invoke() }
        }
    }

    /**
     * Same pattern as setActiveSecondView, with visibility controlled by showActiveThird.
     */
    override fun setActiveThirdView(content: String, onClickListener: () -> Unit) {
        findViewById<TextView>(R.id.tv_active_third).run {
            text = content
            setOnClickListener(1_000) { onClickListener.invoke() }
        }
    }

    override fun setOnRedPacketClickListener(listener: () -> Unit) {
        findViewById<ImageView>(R.id.ivRedPacket).run {
            // Unlike the other buttons, this uses the extension without an interval argument.
            // Visibility is controlled by showRedPacket.
            setOnClickListener { listener.invoke() }
        }
    }

    companion object {
        fun startActivity(context: Context, orderId: Long?, showRedPacket: Boolean = false) {
            //orderId 为 null 返回
            orderId ?: return
            // Extras are nested inside a Bundle stored under "data", with keys "orderId" and
            // "showRed". For example, startActivity(ctx, 42L) sends data = {orderId=42,
            // showRed=false}.
            val intent = Intent(context, OrderDetailsActivity::class.java)
            val bundle = Bundle()
            bundle.putLong("orderId", orderId)
            bundle.putBoolean("showRed", showRedPacket)
            intent.putExtra("data", bundle)
            context.startActivity(intent)
        }
    }

    /**
     * Looks up R.id.root on each access instead of caching it.
     */
    override val rootView: View get() {
       return findViewById<ConstraintLayout>(R.id.root)
    }

    override fun showRedPacket(show: Boolean) {
        if (show){
            findViewById<ImageView>(R.id.ivRedPacket).show()
        }else{
            findViewById<ImageView>(R.id.ivRedPacket).gone()
        }
    }


    /**
     * The layout resource that holds every view id this activity looks up.
     */
    override fun setContentViewResId(): Int {
        return R.layout.activity_order_details
    }
}
