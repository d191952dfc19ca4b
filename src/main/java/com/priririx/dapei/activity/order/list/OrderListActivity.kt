/*
 * Shows the user's orders as a tabbed list with pull-to-refresh and load-more, and implements
 * OrderListContract.View so that OrderListPresenter, created in obtainPresenter, can set up the
 * tabs and callbacks and push data. The nested Adapter draws one card per order, with a status
 * label, the goods preview and one action button. A PAY_WAIT order gets a pay button that opens
 * SelectPayWayActivity for a result. Other orders with an incrementId get a "buy again" button,
 * which chains an order request and a cart refresh before opening MainActivity. Each card's goods
 * preview is a nested RecyclerView that shows at most three goods plus an ellipsis row.
 */
package com.priririx.dapei.activity.order.list

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.priririx.dapei.R
import com.priririx.dapei.activity.main.MainActivity
import com.priririx.dapei.activity.order.detail.OrderDetailsActivity
import com.priririx.dapei.activity.selectpayway.SelectPayWayActivity
import com.priririx.dapei.bean.dto.OrderGoodsDTO
import com.priririx.dapei.bean.dto.OrderInfoDTO
import com.priririx.dapei.common.CartModelNew
import com.priririx.dapei.common.OrderModel
import com.priririx.dapei.common.OrderModel.OrderStatus
import com.flyco.tablayout.listener.CustomTabEntity
import com.flyco.tablayout.listener.OnTabSelectListener
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import kotlinx.android.synthetic.main.activity_order_list.*
import kotlinx.android.synthetic.main.layout_order_goods_list_item.view.*
import kotlinx.android.synthetic.main.layout_order_list_item_pay_wait.view.*
import kotlinx.coroutines.Job
import tech.pririnor.common.base.BaseActivity
import tech.pririnor.common.bean.ResponseBean
import tech.pririnor.common.extension.hide
import tech.pririnor.common.extension.load
import tech.pririnor.common.extension.setOnClickListener
import tech.pririnor.common.extension.show
import tech.pririnor.common.extension.toast
import tech.pririnor.common.helper.Live
import tech.pririnor.common.helper.SimpleDateFormatHelper
import tech.pririnor.common.util.WidgetUtils
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.Locale

class OrderListActivity : BaseActivity<OrderListContract.Presenter>(), OrderListContract.View {
    /**
     * Tab positions 0 to 3 follow this array's order, and these positions are what the tab
     * listener passes on.
     */
    private val tabTitle = arrayOf("全部订单", "待付款", "待发货", "待收货")
    /**
     * Builds one CustomTabEntity per title, in the same order, and returns 0 for both icons.
     */
    private val tabDataList = ArrayList<CustomTabEntity>().also { list ->
        for (i in tabTitle) {
            list.add(
                object : CustomTabEntity {
                    override fun getTabTitle(): String = i

                    override fun getTabSelectedIcon(): Int = 0

                    override fun getTabUnselectedIcon(): Int = 0
                }
            )
        }
    }

    override fun initView() {
        tv_toolbar_title.show()
        tv_toolbar_title.text = "订单列表"
    }

    override fun obtainPresenter(): OrderListContract.Presenter = OrderListPresenter(this)

    /**
     * Only a change of tab is forwarded; reselecting the current tab runs nothing, so tapping it
     * again does not reload.
     */
    override fun initTabView(listener: (Int) -> Unit) {
        tab.setTabData(tabDataList)
        tab.setOnTabSelectListener(object : OnTabSelectListener {
            override fun onTabSelect(position: Int) {
                listener(position)
            }

            override fun onTabReselect(position: Int) {

            }
        })
    }

    override fun setTab(position: Int) {
        tab.currentTab = position
    }

    override fun getCurrentSelectedTab(): Int = tab.currentTab

    override fun initRefreshView() {
        layout_refresh.setEnableRefresh(true)
            .setEnableLoadMore(true)
    }

    /**
     * The callback is stored on layout_refresh; finishLoadMore must be called afterwards to stop
     * the loading indicator.
     */
    override fun setLoadMoreListener(listener: () -> Unit) {
        layout_refresh.setOnLoadMoreListener {
            listener()
        }
    }

    /**
     * Likewise, finishRefresh must be called once the refresh work completes, or the refresh
     * header stays open.
     */
    override fun setRefreshListener(listener: () -> Unit) {
        layout_refresh.setOnRefreshListener {
            listener()
        }
    }

    override fun finishLoadMore() {
        layout_refresh.finishLoadMore()
    }

    override fun finishRefresh() {
        layout_refresh.finishRefresh()
    }

    override fun initRcvView() {
        // The Adapter is installed only here, and replaceRcvData casts rcv.adapter to Adapter, so
        // this method must run before any data arrives.
        rcv.adapter = Adapter(this).apply { openLoadAnimation() }
        rcv.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        rcv.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL).apply {
            setDrawable(WidgetUtils.getDrawable(getContext(), R.drawable.shape_height_10))
        })
    }

    /**
     * A null list becomes an empty one, which clears every row instead of keeping stale orders.
     */
    override fun replaceRcvData(orderList: List<OrderInfoDTO>?) {
        (rcv.adapter as Adapter).replaceData(orderList.orEmpty())
    }

    override fun scrollTop() {
        rcv.scrollTo(0, 0)
    }

    override fun setContentViewResId(): Int = R.layout.activity_order_list

    /**
     * Holds the host activity so that row clicks can start activities and bind network calls to
     * its lifecycle.
     */
    class Adapter(val activity: AppCompatActivity) :
        BaseQuickAdapter<OrderInfoDTO, BaseViewHolder>(R.layout.layout_order_list_item_pay_wait) {
        private val countDownJobs = mutableListOf<Job>()

        private val datePattern = "yyyy-MM-dd HH:mm:ss"
        /**
         * waitPayAt must match this pattern; a string in any other shape makes parse throw
         * ParseException while the row binds.
         */
        private val format = SimpleDateFormat(datePattern, Locale.CHINA)

        /**
         * Cancels and clears any jobs held in countDownJobs before the rows are swapped.
         */
        override fun replaceData(data: Collection<OrderInfoDTO>) {
            removeCountDownJobs()
            super.replaceData(data)
        }

        /**
         * tv_to_pay is hidden first because row views are recycled; only showPayWaitView or
         * buyAgain show it again. For PAY_WAIT, showOrderInfo runs buyAgain first, and
         * showPayWaitView then overwrites its text, click handler and delivery-time text, so this
         * order matters.
         */
        override fun convert(helper: BaseViewHolder, item: OrderInfoDTO) {
            helper.itemView.tv_to_pay.hide()
            with(helper.itemView) {
                when (item.orderStatus) {
                    OrderStatus.PAY_WAIT -> { //订单待支付
                        showOrderInfo(this, item, R.color.red, R.string.payWait)
                        showPayWaitView(helper, item)
                    }
                    OrderStatus.PAY_CONFIRM, OrderStatus.SHIP_WAIT -> //订单待发货
                        showOrderInfo(this, item, R.color.orange48, R.string.deliverWait)
                    OrderStatus.SHIPPING -> //订单派送中
                        showOrderInfo(this, item, R.color.green, R.string.delivering)
                    // All three finished statuses share one label and colour, and they hide the
                    // delivery time.
                    OrderStatus.RECEIVE_BY_SHIPPER, OrderStatus.RECEIVE_BY_USER, OrderStatus.COMPLETE -> //订单已完成
                        showOrderInfo(this, item, R.color.black32, R.string.orderComplete, false)
                    OrderStatus.CANCELING -> //订单取消中
                        showOrderInfo(this, item, R.color.black32, R.string.orderCanceling, false)
                    OrderStatus.CANCELED -> //订单已取消
                        showOrderInfo(this, item, R.color.gray90, R.string.orderCancel, false)
                    OrderStatus.RETURN -> //订单退货中
                        showOrderInfo(this, item, R.color.black32, R.string.orderReturning, false)
                }
            }
        }

        private fun removeCountDownJobs() {
            for (job in countDownJobs) job.cancel()
            countDownJobs.clear()
        }

        /**
         * Shows the delivery time, or a fixed half-hour estimate when deliverEndAt is null or
         * empty, then sets up the pay button.
         */
        private fun showPayWaitView(helper: BaseViewHolder, item: OrderInfoDTO) {
            val itemView = helper.itemView
            val deliverEndAt = item.deliverEndAt
            itemView.tv_delivered_time.apply {
                show()
                text = if (deliverEndAt.isNullOrEmpty()) "(预计付款后半小时送达)" else deliverEndAt
            }
            val tvToPay = itemView.tv_to_pay.apply { show() }
            // millis is the pay deadline in epoch milliseconds, or 0 (no deadline) when waitPayAt is
            // missing. It is also handed to SelectPayWayActivity as payTimeEnd.
            val millis = if (item.waitPayAt.isNullOrEmpty()) 0L else format.parse(item.waitPayAt).time
            // The pay screen receives the order data in a Bundle under "data", and the host
            // activity starts it with payRequestCode.
            tvToPay.setOnClickListener(1000) {
                val intent = Intent(tvToPay.context, SelectPayWayActivity::class.java)
                intent.putExtra("data", Bundle().apply {
                    putString("price", item.price)
                    putString("incrementId", item.incrementId)
                    putLong("payTimeEnd", millis)
                })
                activity.startActivityForResult(intent, payRequestCode)
            }
            // With no waitPayAt the button just reads "去支付". Otherwise only the sign of millis
            // minus now matters. For example, a deadline 1,800,000 ms ahead is positive, so the
            // button shows the deadline formatted with SimpleDateFormatHelper.HHmm; a deadline
            // already past shows "已过期".
            val payStr = item.waitPayAt
            if (payStr.isNullOrEmpty()) {
                tvToPay.text = "去支付"
            } else {
                val remainingTime =
                    Calendar.getInstance().apply { timeInMillis = millis - System.currentTimeMillis() }
                tvToPay.text = if (remainingTime.timeInMillis > 0)
                    "去支付(${SimpleDateFormatHelper.HHmm.format(Date(millis))}前支付)"
                else
                    "去支付(已过期)"
            }
        }

        /**
         * Removes index 3 repeatedly until three items remain. For example, 5 items lead to two
         * removals, leaving the first three. Recursion depth equals the number of extra items.
         */
        private fun MutableList<OrderGoodsDTO>.removeGt3() {
            if (this.size > 3) {
                this.removeAt(3)
                this.removeGt3()
            }
        }

        /**
         * Binds the parts common to every status. The `?: return` on incrementId skips only
         * buyAgain, since that is the last step, and the button then stays hidden.
         */
        private fun showOrderInfo(
            itemView: View,
            item: OrderInfoDTO,
            colorRes: Int,
            statusRes: Int,
            showDeliverTime: Boolean = true
        ) {
            with(itemView) {
                val orderId = item.orderId
                // Both the card and its nested goods list open the order details. orderId is
                // converted with toLong, so a non-numeric id throws NumberFormatException.
                setOnClickToOrderDetailsActivity(orderId, this, this.rcv_goods_list)
                if (showDeliverTime) showDeliverTime(this, item.deliverEndAt) else hideDeliverTime(this)
                showOrderStatus(this, colorRes, statusRes)
                // The first product's image fills iv_goods_img, but only when the order has goods.
                if (!item.goodsList.isNullOrEmpty()) this.iv_goods_img.load(item.goodsList.first().image.orEmpty())
                showGoodsList(this, item)
                showOrderDetails(this, item.itemsCount, item.price)
                buyAgain(this, item.incrementId ?: return)
            }
        }

        private fun setOnClickToOrderDetailsActivity(orderId: String?, vararg view: View) {
            view.forEach { v ->
                v.setOnClickListener(1000) {
                    if (!orderId.isNullOrEmpty()) OrderDetailsActivity.startActivity(activity, orderId.toLong())
                }
            }
        }

        private fun showDeliverTime(itemView: View, deliverTime: String?) {
            itemView.tv_delivered_time.apply {
                show()
                // show is called first so that a recycled, hidden view reappears; a null time
                // hides it again.
                if (deliverTime == null) hide() else text = deliverTime
            }
        }

        private fun hideDeliverTime(itemView: View) {
            itemView.tv_delivered_time.hide()
        }

        private fun showOrderStatus(itemView: View, colorRes: Int, statusRes: Int) {
            itemView.tv_order_status.apply {
                show()
                setTextColor(WidgetUtils.getColor(context, colorRes))
                text = context.getString(statusRes)
            }
        }

        private fun showGoodsList(itemView: View, item: OrderInfoDTO) {
            // The item's own list is truncated in place, so a later rebind sees 4 entries: three
            // goods and the ellipsis. Then 4 > 3 removes the ellipsis and adds a new one, keeping
            // the list stable at 4.
            val goodsList = item.goodsList as MutableList<OrderGoodsDTO>?
            itemView.rcv_goods_list.apply {
                if (adapter == null) {
                    adapter = GoodsListAdapter().apply {
                        setOnItemClickListener { _, _, _ ->
                            OrderDetailsActivity.startActivity(activity, item.orderId?.toLong())
                        }
                    }
                    layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
                }
                // A null goods list stops here, after the adapter exists, so the old preview data
                // stays in place.
                goodsList ?: return
                if (goodsList.size > 3) {
                    goodsList.removeGt3()
                    // Adds a placeholder entry as the fourth row, built with "……" and the other
                    // arguments null.
                    goodsList.add(OrderGoodsDTO(null,  "……", null, null, null, null))
                }
                (adapter as GoodsListAdapter).apply {
                    setOnItemClickListener { _, _, _ ->
                        OrderDetailsActivity.startActivity(activity, item.orderId?.toLong())
                    }
                    replaceData(goodsList)
                }
            }
        }

        private fun showOrderDetails(itemView: View, itemsCount: Int?, price: String?) {
            // Hidden when the count is null or the price is null or empty. For example, 3 and
            // "25.00" give "共3份，实付￥25.00".
            if (itemsCount == null || price.isNullOrEmpty()) itemView.tv_order_details.hide() else itemView.tv_order_details.apply {
                show()
                text = "共${itemsCount}份，实付￥${price}"
            }
        }

        /**
         * An empty incrementId returns early, so the button stays hidden from convert.
         */
        @Suppress("BlockingMethodInNonBlockingContext")
        private fun buyAgain(
            itemView: View,
            incrementId: String
        ) {
            with(itemView.tv_to_pay) {
                removeCallbacks(null)
                if (incrementId.isEmpty()) return

                show()
                // On a click, OrderModel.buyAgain runs first. Only if it returns SUCCESS is the
                // cart list fetched again, and only a successful fetch opens MainActivity with
                // true. Both chains observe on the main thread and are composed with
                // Live.bindLifecycle(activity).
                setOnClickListener(1000) {
                    OrderModel.buyAgain(incrementId)
                        .observeOn(AndroidSchedulers.mainThread())
                        .compose(Live.bindLifecycle(activity))
                        .subscribe { bean ->
                            if (bean != null && bean.code == ResponseBean.SUCCESS) {
                                //跳转到购物车，并刷新购物车数据
                                CartModelNew.getCartListFromServer()
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .compose(Live.bindLifecycle(activity))
                                    .subscribe {
                                        if (it.code == ResponseBean.SUCCESS) {
                                            MainActivity.startActivity(activity, true)
                                        } else {
                                            // A failed cart fetch with a null message shows no
                                            // toast.
                                            it.message?.let { msg -> context.toast(msg) }
                                        }
                                    }
                            } else {
                                // A null bean or a failure code shows the server message, or a
                                // fixed network-error text when that message is null.
                                Toast.makeText(
                                    activity,
                                    bean?.message ?: "网络请求失败，请稍后重试",
                                    Toast.LENGTH_SHORT
                                )
                                    .show()
                            }
                        }
                }
                text = "再来一单"
            }
        }

        companion object {
            /**
             * The request code for SelectPayWayActivity, used by showPayWaitView.
             */
            const val payRequestCode = 0
        }
    }

    /**
     * Draws one goods row with its name, and a quantity only when number is non-null.
     */
    class GoodsListAdapter :
        BaseQuickAdapter<OrderGoodsDTO, BaseViewHolder>(R.layout.layout_order_goods_list_item) {
        override fun convert(helper: BaseViewHolder, item: OrderGoodsDTO) {
            helper.itemView.apply {
                tv_goods_name.text = item.name
                // Both branches set visibility explicitly because recycled rows may still be
                // hidden from an earlier item whose number was null.
                if (item.number == null){
                    tv_goods_num.hide()
                    tv_goods_unit.hide()
                }else{
                    tv_goods_num.show()
                    tv_goods_unit.show()
                    tv_goods_num.text = item.number.toString()
                }

            }

        }
    }
}
