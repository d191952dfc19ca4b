/*
 * Search screen view that connects the query field, a search button, a clear-history icon and two
 * chip lists (history and popular keys) to the presenter built in obtainPresenter. The keyboard's
 * search action calls presenter.search directly. The button, the clear icon and the list contents
 * are supplied by the presenter through the set...Listener and replace...Data methods. Each
 * init...View method must run before its matching replace...Data call, because those calls cast
 * the RecyclerView's adapter to Adapter. Tapping a chip only copies its text into the field
 * through setSearch; it does not start a search.
 */
package com.priririx.dapei.activity.search

import android.content.Context
import android.content.Intent
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.priririx.dapei.R
import kotlinx.android.synthetic.main.activity_search.*
import tech.pririnor.common.base.BaseActivity
import tech.pririnor.common.extension.hide
import tech.pririnor.common.extension.setOnClickListener
import tech.pririnor.common.util.WidgetUtils
import tech.pririnor.common.widget.FlowLayoutManager

class SearchActivity : BaseActivity<SearchContract.Presenter>(), SearchContract.View {

    companion object {
        /**
         * Starts the screen with a bare Intent that carries no extras, so everything shown comes
         * from the presenter.
         */
        fun startActivity(context: Context) {
            context.startActivity(Intent(context, SearchActivity::class.java))
        }
    }

    override fun obtainPresenter(): SearchContract.Presenter {
        return SearchPresenter(this)
    }

    override fun setContentViewResId(): Int {
        return R.layout.activity_search
    }

    override fun initView() {
        this.iv_back.setOnClickListener(1000L) { finish() }
        // The trimmed text is sent only for the IME search action. Returning false leaves the
        // event unconsumed, so the keyboard can still apply its default handling.
        this.et_search.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                presenter?.search(et_search.text.trim().toString())
            }
            false
        }
    }

    override fun setOnSearchClickListener(listener: (String) -> Unit) {
        // Uses the same trimmed text as the keyboard path, but the action taken is whatever the
        // caller supplies, not a direct presenter.search call.
        tv_search.setOnClickListener(1000L) { listener(et_search.text.trim().toString()) }
    }

    override fun initSearchHistoryView() {
        val recyclerView = rcv_history
        recyclerView.setHasFixedSize(true)
        val adapter = Adapter()
        // position indexes adapter.data of this list, and the click only fills the query field.
        adapter.setOnItemClickListener { _, _, position ->
            setSearch(adapter.data[position])
        }
        recyclerView.adapter = adapter
        // FlowLayoutManager wraps chips into rows. The HORIZONTAL divider adds a right gap equal
        // to the width of shape_width_15, and the VERTICAL one adds a bottom gap equal to the
        // height of shape_height_10, so chips are spaced on both axes.
        recyclerView.layoutManager =
            FlowLayoutManager()
        val widthDecoration =
            DividerItemDecoration(recyclerView.context, DividerItemDecoration.HORIZONTAL)
        widthDecoration.setDrawable(
            WidgetUtils.getDrawable(recyclerView.context, R.drawable.shape_width_15)
        )
        recyclerView.addItemDecoration(widthDecoration)
        val heightDecoration =
            DividerItemDecoration(recyclerView.context, DividerItemDecoration.VERTICAL)
        heightDecoration.setDrawable(
            WidgetUtils.getDrawable(recyclerView.context, R.drawable.shape_height_10)
        )
        recyclerView.addItemDecoration(heightDecoration)
    }

    override fun setOnClearSearchHistoryClickListener(listener: () -> Unit) {
        iv_delete.setOnClickListener(1000L) { listener() }
    }

    /**
     * Fails if called before initSearchHistoryView, since the cast expects the Adapter installed
     * there.
     */
    override fun replaceHistoryData(data: List<String>) {
        (rcv_history.adapter as Adapter).replaceData(data)
    }

    /**
     * Same chip setup as the history list, applied to the popular-key list.
     */
    override fun initPopularSearchView() {
        val recyclerView = rcv_hot
        recyclerView.setHasFixedSize(true)
        val adapter =
            Adapter()
        adapter.setOnItemClickListener { _, _, position ->
            setSearch(adapter.data[position])
        }
        recyclerView.adapter = adapter
        recyclerView.layoutManager =
            FlowLayoutManager()
        val widthDecoration =
            DividerItemDecoration(recyclerView.context, DividerItemDecoration.HORIZONTAL)
        widthDecoration.setDrawable(
            WidgetUtils.getDrawable(recyclerView.context, R.drawable.shape_width_15)
        )
        recyclerView.addItemDecoration(widthDecoration)
        val heightDecoration =
            DividerItemDecoration(recyclerView.context, DividerItemDecoration.VERTICAL)
        heightDecoration.setDrawable(
            WidgetUtils.getDrawable(recyclerView.context, R.drawable.shape_height_10)
        )
        recyclerView.addItemDecoration(heightDecoration)
    }

    /**
     * Fails if called before initPopularSearchView, for the same cast reason as the history list.
     */
    override fun replacePopularSearchData(data: List<String>) {
        (rcv_hot.adapter as Adapter).replaceData(data)
    }

    override fun hidePopularSearchView() {
        // Hides the title together with the list so no empty heading is left behind.
        tv_search_hot.hide()
        rcv_hot.hide()
    }

    override fun setSearch(key: String) {
        et_search.setText(key)
        // Moves the cursor to the end so typing continues after the filled-in key.
        et_search.setSelection(key.length)
    }

    class Adapter : BaseQuickAdapter<String, BaseViewHolder>(
        R.layout.layout_search_key_item
    ) {
        /**
         * The root of the item layout must be a TextView, or this cast fails.
         */
        override fun convert(helper: BaseViewHolder, item: String) {
            (helper.itemView as TextView).text = item
        }
    }
}
