/*
 * Screen for one category's goods, shown as a banner, a title, a two-column paged grid with
 * pull-to-refresh and load-more, and a cart bar. It implements the RecommendDetailsContract.View
 * methods as direct widget updates and creates its presenter with itself as the view. The grid's
 * adapter exists only after initGoodsListView runs, so the list update methods depend on that call
 * coming first.
 */
package com.priririx.dapei.activity.recommenddetails

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.priririx.dapei.R
import com.priririx.dapei.adapter.recyclerview.ActivityGoodsAdapter
import com.priririx.dapei.bean.dto.GoodsDTO
import tech.pririnor.common.base.BaseActivity
import tech.pririnor.common.extension.hide
import tech.pririnor.common.extension.load
import tech.pririnor.common.extension.show
import tech.pririnor.common.util.WidgetUtils
import tech.pririnor.common.widget.RefreshLayout

class RecommendDetailsActivity:BaseActivity<RecommendDetailsContract.Presenter>(),RecommendDetailsContract.View{


    companion object {
        /**
         *
         * @param context
         * @param title 主题名
         */
        fun startActivity(context: Context, id: String, title: String) {
            // The id and title are nested in a Bundle under the "data" extra, not put as direct
            // extras, so the receiver must read that Bundle first and then the case-sensitive "ID"
            // and "title" keys.
            val intent = Intent(context, RecommendDetailsActivity::class.java)
            val bundle = Bundle()
            bundle.putString("ID", id)
            bundle.putString("title", title)
            intent.putExtra("data", bundle)
            context.startActivity(intent)
        }
    }


    override fun obtainPresenter(): RecommendDetailsContract.Presenter = RecommendDetailsPresenter(this)

    /**
     * Reloads data every time the activity comes back from the stopped state; the cast throws
     * ClassCastException if obtainPresenter ever returns another Presenter type.
     */
    override fun onRestart() {
        super.onRestart()
        (presenter as RecommendDetailsPresenter).initData()
    }

    override fun initView() {
    }

    /**
     * This String overload from the View contract writes into the layout's toolbar TextView and
     * makes it visible, rather than going through Activity.setTitle(CharSequence).
     */
    override fun setTitle(title: String) {
        findViewById<TextView>(R.id.tv_toolbar_title).text = title
        findViewById<TextView>(R.id.tv_toolbar_title).show()
    }

    override fun setContentViewResId()= R.layout.activity_recommend_details

    /**
     * Both gestures are enabled; the chained calls rely on each setter returning the layout.
     */
    override fun initRefreshView() {
        findViewById<RefreshLayout>(R.id.layout_refresh)
            .setEnableRefresh(true)
            .setEnableLoadMore(true)
    }

    /**
     * Inside apply, these calls resolve to RefreshLayout's members, not to this method, so there
     * is no recursion; stopping both indicators lets a single call end whichever gesture started
     * the load.
     */
    override fun finishRefresh() {
        findViewById<RefreshLayout>(R.id.layout_refresh).apply {
            finishRefresh()
            finishLoadMore()
        }
    }

    override fun setOnRefreshListener(listener: () -> Unit) {
        findViewById<RefreshLayout>(R.id.layout_refresh).setOnRefreshListener {listener.invoke()}
    }

    override fun setOnLoadMoreListener(listener: () -> Unit) {
        findViewById<RefreshLayout>(R.id.layout_refresh).setOnLoadMoreListener {listener.invoke()}
    }

    /**
     * The image string is handed to the load extension as-is; an empty or broken value is left to
     * that extension.
     */
    override fun setBannerImage(image: String) {
        findViewById<ImageView>(R.id.iv_banner).load(image)
    }

    /**
     * Two-column vertical staggered grid; the two decorations add 5-size gaps, the width drawable
     * for the horizontal orientation and the height drawable for the vertical one.
     */
    override fun initGoodsListView() {
        findViewById<RecyclerView>(R.id.rcv).apply {
            layoutManager = StaggeredGridLayoutManager(
                    2,
                    RecyclerView.VERTICAL
            )
            adapter = ActivityGoodsAdapter(this@RecommendDetailsActivity).apply { openLoadAnimation() }
            addItemDecoration(
                    DividerItemDecoration(
                            context,
                            DividerItemDecoration.HORIZONTAL
                    ).apply {
                        setDrawable(WidgetUtils.getDrawable(context, R.drawable.shape_width_5))
                    }
            )
            addItemDecoration(
                    DividerItemDecoration(
                            context,
                            DividerItemDecoration.VERTICAL
                    ).apply {
                        setDrawable(WidgetUtils.getDrawable(context, R.drawable.shape_height_5))
                    }
            )
            // Leaves scrolling to an enclosing scrolling parent instead of the list itself.
            isNestedScrollingEnabled = false
        }
    }

    /**
     * Replaces the whole list, as after a refresh; if initGoodsListView has not run, the adapter
     * is null and the cast throws.
     */
    override fun refreshGoodsListView(data: List<GoodsDTO>) {
        (findViewById<RecyclerView>(R.id.rcv).adapter as ActivityGoodsAdapter).replaceData(data)
    }

    /**
     * Appends a page to the end of the current items; the same initGoodsListView precondition
     * applies.
     */
    override fun loadMoreGoodsListView(data: List<GoodsDTO>) {
        (findViewById<RecyclerView>(R.id.rcv).adapter as ActivityGoodsAdapter).loadMoreData(data)
    }

    /**
     * Sets the bar's button label and colours, then clears the total badge by passing 0.
     */
    override fun initCartView() {
        findViewById<TextView>(R.id.tv_check).apply {
            text = "去购物车"
            setTextColor(WidgetUtils.getColor(context, R.color.white))
            setBackgroundResource(R.color.green)
        }
        setTotalCartNum(0)
    }

    override fun setOnCartClickListener(listener: () -> Unit) {
        findViewById<TextView>(R.id.tv_check).setOnClickListener { listener() }
    }

    /**
     * A count of 0 or below shows the empty cart icon and grey labels and hides price and unit;
     * for example, num=3 shows the selected icon, black labels and the price.
     */
    override fun setCurrentCartNumAndPrice(num: Int, price: String) {
        if (num <= 0) {
            findViewById<ImageView>(R.id.iv_cart).setImageResource(R.drawable.tab_shoppingcart)
            findViewById<TextView>(R.id.tv_selected).setTextColor(WidgetUtils.getColor(this, R.color.gray90))
            findViewById<TextView>(R.id.tv_selected_num).setTextColor(WidgetUtils.getColor(this, R.color.gray90))
            findViewById<TextView>(R.id.tv_price).hide()
            findViewById<TextView>(R.id.tv_unit).hide()
        } else {
            findViewById<ImageView>(R.id.iv_cart).setImageResource(R.drawable.tab_shoppingcart_select)
            findViewById<TextView>(R.id.tv_selected).setTextColor(WidgetUtils.getColor(this, android.R.color.black))
            findViewById<TextView>(R.id.tv_selected_num).setTextColor(WidgetUtils.getColor(this, android.R.color.black))
            findViewById<TextView>(R.id.tv_price).show()
            findViewById<TextView>(R.id.tv_unit).show()
        }
        // Price and count are written in both branches, so a hidden price still holds the latest
        // value.
        findViewById<TextView>(R.id.tv_price).text = price
        findViewById<TextView>(R.id.tv_selected_num).text = num.toString()
    }

    override fun setTotalCartNum(num: Int) {
        // 0 shows an empty badge; any other value, negatives included, is shown as digits, so 5
        // gives "5".
        findViewById<TextView>(R.id.tv_cart_total_num).text = if (num==0) "" else num.toString()
    }
}
