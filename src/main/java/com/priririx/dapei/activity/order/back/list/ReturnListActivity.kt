/*
 * Shows the user's return and refund orders as a paged list that pull-to-refresh reloads and
 * scrolling to the end extends. initView sets up the title, the refresh layout and the list, and
 * onCreate asks for the first page after the base setup. Every request goes through requestData,
 * whose reply finishes both refresh indicators and then either replaces or appends rows in the
 * shared order list adapter. The page field tracks how far load-more has got.
 */
package com.priririx.dapei.activity.order.back.list

import android.os.Bundle
import android.widget.TextView
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.priririx.dapei.R
import com.priririx.dapei.activity.order.list.OrderListActivity
import com.priririx.dapei.common.OrderModel
import com.priririx.dapei.common.UserModel
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import tech.pririnor.common.base.BaseActivity
import tech.pririnor.common.base.IBasePresenter
import tech.pririnor.common.extension.show
import tech.pririnor.common.helper.Live
import tech.pririnor.common.util.RetrofitUtils
import tech.pririnor.common.util.WidgetUtils
import tech.pririnor.common.widget.RefreshLayout

class ReturnListActivity : BaseActivity<IBasePresenter>() {

    /**
     * Last page asked for by load-more; refresh sets it to 1 and a failed later page sets it back
     * by one.
     */
    private var page = 1;

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestData()
    }

    override fun initView() {
        findViewById<TextView>(R.id.tv_toolbar_title).show()
        findViewById<TextView>(R.id.tv_toolbar_title).text = "售后/退款"

        initRefreshView()
        initRcv()
    }

    private fun initRefreshView() {
        findViewById<RefreshLayout>(R.id.layout_refresh).setEnableRefresh(true).setEnableLoadMore(true)
            .setOnRefreshListener {
                page = 1;
                requestData()
            }.setOnLoadMoreListener {
                // Pre-increment passes the new value, so from page 1 the field becomes 2 and page
                // 2 is requested.
                requestData(++page)
            }
    }

    private fun initRcv() {
        findViewById<RecyclerView>(R.id.rcv).layoutManager = LinearLayoutManager(context)
        // Reuses the main order list adapter, so returned orders are drawn like other orders.
        findViewById<RecyclerView>(R.id.rcv).adapter = OrderListActivity.Adapter(this)
            .apply { openLoadAnimation() }
        findViewById<RecyclerView>(R.id.rcv).addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL).also {
            it.setDrawable(WidgetUtils.getDrawable(context, R.drawable.shape_height_10))
        })
    }

    /**
     * The parameter hides the page field, so the field is reached only as this.page.
     */
    private fun requestData(page: Int = 1) {
        OrderModel.getOrderList(UserModel.getToken(this), OrderModel.OrderSimpleStatus.RETURN, page.toString())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(Live.bindLifecycle(this))
            .subscribe {
                // The same callback serves refresh and load-more, so both indicators are finished
                // whichever one started the request, and whether or not it failed.
                findViewById<RefreshLayout>(R.id.layout_refresh).finishRefresh()
                findViewById<RefreshLayout>(R.id.layout_refresh).finishLoadMore()
                if (RetrofitUtils.isErrorCheckViewVisible(this, it, "网络请求失败，请稍后重试")) {
                    if (page > 1) this.page = page - 1 // the next load-more asks for the failed page again
                    return@subscribe
                }
                // A later page goes below the orders shown; the first page takes their place.
                val adapter = findViewById<RecyclerView>(R.id.rcv).adapter as OrderListActivity.Adapter
                if (page > 1) adapter.addData(it.data!!.list) else adapter.replaceData(it.data!!.list)
            }
    }

    /**
     * With no presenter, this screen requests and fills its list itself.
     */
    override fun obtainPresenter(): IBasePresenter? = null

    override fun setContentViewResId(): Int {
        return R.layout.activity_return_list
    }
}
