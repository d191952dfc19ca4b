/*
 * Hosts a scrollable goods list with pull-to-refresh and load-more, and creates FavoritePresenter
 * to make every decision. Views are looked up by id on each call rather than cached. The adapter
 * is created once in initGoodsList, and replaceGoodsData and loadMoreGoodsData cast it back, so
 * initGoodsList must run before either.
 */
package com.priririx.dapei.activity.favorite

import android.widget.TextView

import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.priririx.dapei.R
import com.priririx.dapei.adapter.recyclerview.GoodsListAdapter
import com.priririx.dapei.bean.dto.GoodsDTO

import tech.pririnor.common.base.BaseActivity
import tech.pririnor.common.extension.show
import tech.pririnor.common.util.WidgetUtils
import tech.pririnor.common.widget.RefreshLayout

class FavoriteActivity : BaseActivity<FavoriteContract.Presenter>(), FavoriteContract.View {

    override fun obtainPresenter(): FavoriteContract.Presenter {
        return FavoritePresenter(this)
    }

    override fun initView() {
        findViewById<TextView>(R.id.tv_toolbar_title).apply {
            show()
            text = "常用清单"
        }
    }

    /**
     * Both gestures are enabled; the presenter decides whether each one fetches the first page or
     * the next.
     */
    override fun initRefreshView() {
        findViewById<RefreshLayout>(R.id.layout_refresh).apply {
            setEnableRefresh(true)
            setEnableLoadMore(true)
        }
    }

    override fun finishRefresh() {
        // Ends both indicators together, because the presenter calls this once per reply without
        // knowing which gesture started the request.
        findViewById<RefreshLayout>(R.id.layout_refresh).apply {
            finishRefresh()
            finishLoadMore()
        }
    }

    override fun setOnRefreshListener(listener: () -> Unit) {
        findViewById<RefreshLayout>(R.id.layout_refresh).setOnRefreshListener {
            listener()
        }
    }

    override fun setOnLoadMoreListener(listener: () -> Unit) {
        findViewById<RefreshLayout>(R.id.layout_refresh).setOnLoadMoreListener {
            listener()
        }
    }

    override fun initGoodsList() {
        findViewById<RecyclerView>(R.id.rcv).apply {
            // Tells the RecyclerView that adapter content changes do not alter its own size.
            setHasFixedSize(true)
            layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
            adapter = GoodsListAdapter()

            // Rows are separated by vertical dividers drawn from the shape_height_1 drawable.
            val decoration = DividerItemDecoration(
                context, DividerItemDecoration.VERTICAL
            )
            decoration.setDrawable(WidgetUtils.getDrawable(context, R.drawable.shape_height_1))
            addItemDecoration(decoration)
        }
    }

    /**
     * Replaces every row and serves page 1, while loadMoreGoodsData appends rows instead.
     */
    override fun replaceGoodsData(data: List<GoodsDTO>) {
        (findViewById<RecyclerView>(R.id.rcv).adapter as GoodsListAdapter).replaceData(data)
    }

    override fun loadMoreGoodsData(data: List<GoodsDTO>) {
        (findViewById<RecyclerView>(R.id.rcv).adapter as GoodsListAdapter).loadMoreData(data)
    }

    override fun setContentViewResId(): Int {
        return R.layout.activity_favorite
    }
}
