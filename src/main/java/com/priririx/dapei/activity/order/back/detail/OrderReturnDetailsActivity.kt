/*
 * Shows the details of one order return and carries out the View side of the return-details
 * contract. Each View method finds one widget by id and sets its text, visibility or click
 * handler, while the presenter made in obtainPresenter decides what to show and when. The only
 * state kept here is the goods-click callback. initGoodsListView must run before
 * replaceGoodsListData, because the latter casts the adapter that the former installs. Other
 * screens open it through the companion startActivity, which passes the order id.
 */
package com.priririx.dapei.activity.order.back.detail

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.priririx.dapei.R
import com.priririx.dapei.activity.settlement.SettlementActivity
import com.priririx.dapei.bean.dto.CartGoodsDTO
import tech.pririnor.common.base.BaseActivity
import tech.pririnor.common.extension.gone
import tech.pririnor.common.extension.setOnClickListener
import tech.pririnor.common.extension.show
import tech.pririnor.common.widget.RefreshLayout

class OrderReturnDetailsActivity : BaseActivity<OrderReturnDetailsContract.Presenter>()
    , OrderReturnDetailsContract.View {

    /**
     * Stays null until setOnGoodsItemClickListener runs, and the ?.invoke makes goods clicks
     * before that do nothing.
     */
    private var onGoodsItemClickListener: ((productId:String) -> Unit)? = null

    override fun obtainPresenter(): OrderReturnDetailsContract.Presenter? {
        // The presenter gets this activity as its View, so every UI change below is driven from
        // it.
        return OrderReturnDetailsPresenter(this)
    }

    override fun initToolbar() {
        findViewById<TextView>(R.id.tv_toolbar_title)
                .apply {
                    text = "退款详情"
                    show()
                }
    }

    override fun initRefreshView() {
        // Pull-to-refresh is on and load-more is off, because the details come back as a single
        // response with nothing to page.
        findViewById<RefreshLayout>(R.id.layout_refresh)
                .setEnableRefresh(true)
                .setEnableLoadMore(false)
    }

    override fun finishRefresh() {
        // Ends both the refresh and the load-more states, so the indicator stops whichever one was
        // started.
        findViewById<RefreshLayout>(R.id.layout_refresh)
                .apply {
                    finishRefresh()
                    finishLoadMore()
                }
    }

    override fun setOnRefreshListener(listener: () -> Unit) {
        findViewById<RefreshLayout>(R.id.layout_refresh)
                .setOnRefreshListener { listener.invoke() }
    }

    override fun setStatusView(status: String) {
        findViewById<TextView>(R.id.tv_order_status).text = status
    }

    override fun setPrompt(prompt: String) {
        findViewById<TextView>(R.id.tv_prompt).text = prompt
    }

    override fun showNegativeView(show: Boolean) {
        // The negative button is hidden or shown as a whole, and its text and action are set on
        // their own by the calls below.
        if (show){
            findViewById<TextView>(R.id.tv_negative).show()
        } else{
            findViewById<TextView>(R.id.tv_negative).gone()
        }
    }

    override fun setNegativeViewText(text: String) {
        findViewById<TextView>(R.id.tv_negative).text = text
    }

    override fun setOnNegativeViewClickListener(listener: () -> Unit) {
        // Clicking only forwards to the supplied callback, so what the button does is decided
        // entirely by the caller.
        findViewById<TextView>(R.id.tv_negative).setOnClickListener(1000L) { listener.invoke() }
    }

    override fun setPositiveViewText(text: String) {
        findViewById<TextView>(R.id.tv_positive).text = text
    }

    override fun setOnPositiveViewClickListener(listener: () -> Unit) {
        findViewById<TextView>(R.id.tv_positive).setOnClickListener(1000L) { listener.invoke() }
    }

    override fun showReturnPrompt(show: Boolean) {
        if (show) {
            findViewById<TextView>(R.id.tv_return_prompt).show()
        } else {
            findViewById<TextView>(R.id.tv_return_prompt).gone()
        }
    }

    override fun initGoodsListView() {
        findViewById<RecyclerView>(R.id.rcv_goods_list)
                .apply {
                    layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
                    // Reuses the goods adapter from the settlement screen, and
                    // replaceGoodsListData relies on this exact type when it casts.
                    adapter = SettlementActivity.ProductListAdapter()
                            .apply { openLoadAnimation() }
                            .apply {
                                // The field is read when the click happens, so the callback may be
                                // set before or after this setup, and the goods id must be
                                // non-null or the !! throws.
                                setOnItemClickListener { adapter, view, position ->
                                    onGoodsItemClickListener?.invoke((adapter.data[position] as CartGoodsDTO).goodsId!!)
                                }
                            }
                }
    }

    override fun setOnGoodsItemClickListener(listener: (productId:String) -> Unit){
        this.onGoodsItemClickListener = listener
    }

    override fun replaceGoodsListData(datas: List<CartGoodsDTO>) {
        findViewById<RecyclerView>(R.id.rcv_goods_list)
                .apply {
                    (adapter as SettlementActivity.ProductListAdapter)
                            .replaceData(datas)
                }
    }

    override fun setReason(reason: String) {
        findViewById<TextView>(R.id.tv_reason).text = reason
    }

    override fun setNum(num: String) {
        // Appends the piece-count unit, so "3" is shown as "3 件".
        findViewById<TextView>(R.id.tv_num).text = "$num 件"
    }

    override fun setTime(time: String) {
        findViewById<TextView>(R.id.tv_time).text = time
    }

    override fun setId(id: String) {
        findViewById<TextView>(R.id.tv_id).text = id
    }

    override fun setPrice(price: String) {
        // Prefixes the yuan sign, so "12.50" is shown as "￥12.50".
        findViewById<TextView>(R.id.tv_price).text = "￥$price"
    }

    override fun setContentViewResId(): Int {
        return R.layout.activity_order_return_details
    }

    companion object {
        fun startActivity(context: Context, orderId: Long) {
            Intent(context, OrderReturnDetailsActivity::class.java)
                    .apply {
                        // The order id goes into a Bundle under "orderId", and that Bundle is the
                        // "data" extra, so the reader must take "data" first and then "orderId".
                        Bundle()
                                .apply {
                                    putLong("orderId", orderId)
                                }
                                .let { putExtra("data", it) }
                    }
                    .let { context.startActivity(it) }
        }
    }
}
