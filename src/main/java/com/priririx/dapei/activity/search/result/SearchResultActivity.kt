/*
 * Shows search results: startActivity packs the keyword and the search response into an intent,
 * and obtainPresenter creates a SearchResultPresenter that drives this screen through the View
 * methods. The screen holds a refresh layout with pull-to-refresh and load-more, a RecyclerView of
 * goods backed by GoodsListAdapter, and a cart view with a touch listener, a badge and a
 * background that follow the cart count. The goods list must be set up with initGoodsList before
 * any goods data is passed in.
 */
package com.priririx.dapei.activity.search.result

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.priririx.dapei.R
import com.priririx.dapei.adapter.recyclerview.GoodsListAdapter
import com.priririx.dapei.bean.dto.GoodsDTO
import com.priririx.dapei.bean.dto.SearchResponseDTO
import com.priririx.dapei.view.OnTouchListenerForMove

import tech.pririnor.common.base.BaseActivity
import tech.pririnor.common.extension.hide
import tech.pririnor.common.extension.setOnClickListener
import tech.pririnor.common.extension.show
import tech.pririnor.common.util.WidgetUtils
import tech.pririnor.common.widget.RefreshLayout

class SearchResultActivity : BaseActivity<SearchResultContract.Presenter>(),
        SearchResultContract.View {

    companion object {

        /**
         * The Parcelable response and the key are nested in a Bundle stored under the extra
         * "data". A reader must get that bundle first and then read "data" and "searchKey" from
         * it.
         */
        fun startActivity(context: Context, key: String, data: SearchResponseDTO) {
            val intent = Intent(context, SearchResultActivity::class.java)
            val bundle = Bundle()
            bundle.putParcelable("data", data)
            bundle.putString("searchKey", key)
            intent.putExtra("data", bundle)
            context.startActivity(intent)
        }

    }

    override fun setContentViewResId(): Int {
        return R.layout.activity_search_result
    }

    override fun obtainPresenter(): SearchResultContract.Presenter {
        return SearchResultPresenter(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.findViewById<ImageView>(R.id.iv_back).setOnClickListener(1000L) {
            this.finish()
        }
        this.findViewById<View>(R.id.v_cart).setOnTouchListener(OnTouchListenerForMove())
    }

    /**
     * When the screen comes back into view, every row from 0 to itemCount is rebound so items
     * redraw with current state. The adapter check skips this if the list was never set up.
     */
    override fun onRestart() {
        super.onRestart()
        if (this.findViewById<RecyclerView>(R.id.rcv).adapter != null) {
            // Falls back to 0 when there is no adapter, so the range call then covers no rows.
            val size = this.findViewById<RecyclerView>(R.id.rcv)?.adapter?.itemCount ?: 0
            this.findViewById<RecyclerView>(R.id.rcv).adapter?.notifyItemRangeChanged(0, size)
        }
    }

    override fun setOnSearchViewClickListener(listener: () -> Unit) {
        this.findViewById<View>(R.id.v_toolbar_search_bg).setOnClickListener(1000L) {
            listener()
        }
    }

    override fun initRefreshView() {
        this.findViewById<RefreshLayout>(R.id.layout_refresh)
                .setEnableRefresh(true)
                .setEnableLoadMore(true)
    }

    /**
     * Ends both the refresh and the load-more states, so one call covers whichever gesture
     * triggered the load.
     */
    override fun finishRefresh() {
        this.findViewById<RefreshLayout>(R.id.layout_refresh).apply {
            finishRefresh()
            finishLoadMore()
        }
    }

    override fun setOnRefreshListener(listener: () -> Unit) {
        this.findViewById<RefreshLayout>(R.id.layout_refresh).setOnRefreshListener {
            listener()
        }
    }

    override fun setOnLoadMoreListener(listener: () -> Unit) {
        this.findViewById<RefreshLayout>(R.id.layout_refresh).setOnLoadMoreListener {
            listener()
        }
    }

    /**
     * A negative count is ignored and leaves the badge as it was. A count of 0 hides the badge and
     * grays the cart. A count of 3 shows "3" with the green background.
     */
    override fun setCartNum(num: Int) {
        if (num < 0) {
            return
        }
        if (num == 0) {
            this.findViewById<TextView>(R.id.tv_cart_total_num).hide()
            this.findViewById<View>(R.id.v_cart).setBackgroundResource(R.drawable.cart_flow_gray)
            return
        }
        this.findViewById<TextView>(R.id.tv_cart_total_num).apply {
            show()
            text = num.toString()
        }
        this.findViewById<View>(R.id.v_cart).setBackgroundResource(R.drawable.cart_flow_green)
    }

    override fun setOnCartClickListener(listener: () -> Unit) {
        this.findViewById<View>(R.id.v_cart).setOnClickListener(1000L) {
            listener()
        }
    }

    /**
     * Fixed size, a vertical linear layout and a divider drawn with shape_height_1.
     * replaceGoodsData and loadMoreGoodsData depend on this adapter being set.
     */
    override fun initGoodsList() {
        this.findViewById<RecyclerView>(R.id.rcv).apply {
            setHasFixedSize(true)
            adapter = GoodsListAdapter()
            layoutManager = LinearLayoutManager(
                    context, LinearLayoutManager.VERTICAL, false)
            addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL).apply {
                setDrawable(WidgetUtils.getDrawable(context, R.drawable.shape_height_1))
            })
        }
    }

    /**
     * Returns silently if initGoodsList has not run yet.
     */
    override fun replaceGoodsData(data: List<GoodsDTO>) {
        if (this.findViewById<RecyclerView>(R.id.rcv).adapter == null) {
            return
        }
        (this.findViewById<RecyclerView>(R.id.rcv).adapter as GoodsListAdapter)
                .replaceData(data)
    }

    /**
     * Unlike replaceGoodsData, there is no adapter check here: the cast fails if initGoodsList has
     * not run.
     */
    override fun loadMoreGoodsData(data: List<GoodsDTO>) {
        (this.findViewById<RecyclerView>(R.id.rcv).adapter as GoodsListAdapter)
                .loadMoreData(data)
    }

    /**
     * The keyword is only displayed in tv_prompt and is not kept anywhere else.
     */
    override fun setSearch(key: String) {
        this.findViewById<TextView>(R.id.tv_prompt).text = key
    }

}
