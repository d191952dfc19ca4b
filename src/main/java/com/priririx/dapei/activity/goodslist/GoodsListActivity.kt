/*
 * Screen that lists goods for one coupon id as a refreshable, paged list with a floating cart
 * button. It implements the contract's View and builds GoodsListPresenter around itself. Setup and
 * update calls and listener hooks pass refresh, load-more, item count changes, search and cart
 * clicks back as plain lambdas. Every method looks its views up by id on each call rather than
 * caching them. The list methods depend on initContentView having installed a GoodsListAdapter
 * first.
 */
package com.priririx.dapei.activity.goodslist

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.priririx.dapei.R
import com.priririx.dapei.adapter.recyclerview.GoodsListAdapter
import com.priririx.dapei.bean.dto.GoodsDTO
import com.priririx.dapei.view.OnTouchListenerForMove

import tech.pririnor.common.base.BaseActivity
import tech.pririnor.common.extension.hide
import tech.pririnor.common.extension.setOnClickListener
import tech.pririnor.common.extension.show
import tech.pririnor.common.util.WidgetUtils
import tech.pririnor.common.widget.RefreshLayout

class GoodsListActivity: BaseActivity<GoodsListContract.Presenter>(),
    GoodsListContract.View {

    companion object {
        /**
         * Packs couponId into a nested Bundle stored under the "data" extra. A reader must take
         * the "data" Bundle from the intent before it can read "couponId".
         */
        fun startActivity(context: Context, couponId: String) {
            val intent = Intent(context, GoodsListActivity::class.java)
            val bundle = Bundle()
            bundle.putString("couponId", couponId)
            intent.putExtra("data", bundle)
            context.startActivity(intent)
        }
    }

    /**
     * The presenter is built around this activity, so it drives the screen only through
     * GoodsListContract.View.
     */
    override fun obtainPresenter(): GoodsListContract.Presenter {
        return GoodsListPresenter(this)
    }

    override fun onRestart() {
        super.onRestart()
        // Rebinds every row, from 0 to the adapter's current itemCount, when the screen comes
        // back, so rows redraw from their current data. If no adapter is set yet the call does
        // nothing, and a missing count falls back to 0.
        findViewById<RecyclerView>(R.id.rcv).adapter?.notifyItemRangeChanged(0, findViewById<RecyclerView>(R.id.rcv)?.adapter?.itemCount ?: 0)
    }

    override fun setContentViewResId(): Int {
        return R.layout.activity_goods_list
    }

    override fun initView() {
        // 设置可移动控件
        findViewById<View>(R.id.v_cart).setOnTouchListener(OnTouchListenerForMove())

    }

    override fun initToolbar(title: String, onSearchClickListener: () -> Unit) {
        // toolbar
        val toolbar = findViewById<View>(R.id.layout_toolbar)
        // Back closes only this activity with finish(). The search icon below uses the plain click
        // overload and just forwards to onSearchClickListener.
        toolbar.findViewById<View>(R.id.iv_back).setOnClickListener(1000) {
            finish()
        }
        toolbar.findViewById<TextView>(R.id.tv_title).apply {
            text = title
            show()
        }
        toolbar.findViewById<View>(R.id.iv_search).setOnClickListener {
            onSearchClickListener.invoke()
        }
    }

    override fun initRefreshView() {
        findViewById<RefreshLayout>(R.id.mFilterContentView)
            .setEnableRefresh(true)
            .setEnableLoadMore(true)
    }

    /**
     * Ends both the refresh and the load-more indicator on every call, so one method serves the
     * completion of either kind of request.
     */
    override fun finishRefresh() {
        findViewById<RefreshLayout>(R.id.mFilterContentView).let {
            it.finishRefresh()
            it.finishLoadMore()
        }
    }

    override fun setOnRefreshListener(listener: () -> Unit) {
        findViewById<RefreshLayout>(R.id.mFilterContentView).apply {
            setOnRefreshListener {
                listener.invoke()
            }
        }
    }

    override fun setOnLoadMoreListener(listener: () -> Unit) {
        findViewById<RefreshLayout>(R.id.mFilterContentView).apply {
            setOnLoadMoreListener {
                listener.invoke()
            }
        }
    }

    override fun initContentView() {
        findViewById<RecyclerView>(R.id.rcv).apply {
            // A fixed size lets RecyclerView skip re-measuring itself when the adapter contents
            // change through replaceData or loadMoreData.
            setHasFixedSize(true)
            layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
            // The casts to GoodsListAdapter in the methods below rely on this instance. Setting an
            // adapter of another type here makes those casts throw.
            adapter = GoodsListAdapter().apply {
                openLoadAnimation()
            }
            addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL).apply {
                // Rows are separated by this gray shape drawable instead of the default divider.
                setDrawable(WidgetUtils.getDrawable(context, R.drawable.shape_height_05_solid_gray_e1))
            })
        }
    }

    /**
     * Requires initContentView to have run first. Before that the adapter is null and the cast
     * throws.
     */
    override fun setOnGoodsSelectNumChangedListener(listener: (num: Int, goodsId: String, isAdd: Boolean) -> Unit) {
        (findViewById<RecyclerView>(R.id.rcv).adapter as GoodsListAdapter).let {
            // Wraps the adapter's callback so the listener receives num, goodsId and isAdd
            // unchanged.
            it.setOnItemSelectNumChangedListener { num, goodsId, isAdd ->
                listener.invoke(num, goodsId, isAdd)
            }
        }
    }

    /**
     * Same precondition: the adapter set in initContentView must already exist.
     */
    override fun replaceContentData(data: MutableList<GoodsDTO>) {
        (findViewById<RecyclerView>(R.id.rcv).adapter as GoodsListAdapter).let {
            it.replaceData(data)
        }
    }

    /**
     * Has the same precondition as replaceContentData. It hands the page to loadMoreData instead
     * of replaceData.
     */
    override fun loadMoreContentData(data: MutableList<GoodsDTO>) {
        (findViewById<RecyclerView>(R.id.rcv).adapter as GoodsListAdapter).let {
            it.loadMoreData(data)
        }
    }

    override fun setCartNum(num: Int) {
        // Negative counts are ignored and leave the badge and background as they were.
        if (num < 0) {
            return
        }
        // Zero hides the count badge and switches the cart button to the gray background. For
        // example, 3 shows the badge reading "3" on the green background.
        if (num == 0) {
            findViewById<TextView>(R.id.tv_cart_total_num).apply {
                hide()
            }
            findViewById<View>(R.id.v_cart).setBackgroundResource(R.drawable.cart_flow_gray)
        }
        else {
            findViewById<TextView>(R.id.tv_cart_total_num).apply {
                show()
                text = "$num"
            }
            findViewById<View>(R.id.v_cart).setBackgroundResource(R.drawable.cart_flow_green)
        }
    }

    override fun setOnCartClickListener(listener: () -> Unit) {
        // The click listener goes on the same view that carries the move touch listener set in
        // initView.
        findViewById<View>(R.id.v_cart).setOnClickListener {
            listener.invoke()
        }
    }
}
