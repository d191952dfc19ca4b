/*
 * Shows group-buy items in a two-column grid with pull-to-refresh and load-more. initView builds
 * the grid and adapter first, then gives the refresh layout to a page model and observes its list
 * LiveData. Each emitted list replaces the adapter's data. It then sets the page size to 10 and
 * asks for the first page. initRcv must run before initRefresh, because the observer casts
 * rcv.adapter to Adapter.
 */
package com.priririx.dapei.activity.groupbuyinfolist

import android.content.Context
import android.content.Intent
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.priririx.dapei.R
import com.priririx.dapei.bean.dto.GroupBuyInfo
import com.priririx.dapei.constant.StringFormat
import kotlinx.android.synthetic.main.activity_group_buy_info_list.*
import kotlinx.android.synthetic.main.layout_group_buy_info_list_item.view.*
import tech.pririnor.common.base.BaseActivity
import tech.pririnor.common.extension.load

class GroupBuyInfoListActivity : BaseActivity<GroupBuyInfoListPresenter>() {
    companion object {
        fun startActivity(context: Context) {
            val intent = Intent(context, GroupBuyInfoListActivity::class.java)
            context.startActivity(intent)
        }
    }

    override fun obtainPresenter(): GroupBuyInfoListPresenter = GroupBuyInfoListPresenter()

    /**
     * Lazy, so the ViewModel is only fetched on first use, after the activity exists, and it stays
     * scoped to this activity.
     */
    private val pageModel by lazy { ViewModelProviders.of(this).get(GroupBuyInfoListPageModel::class.java) }

    override fun initView() {
        initRcv()
        initRefresh()
    }

    private fun initRefresh() {
        layoutRefresh.setEnableRefresh(true)
            .setEnableLoadMore(true)
        // The page model hooks pull to refresh and load more, and ends them when a page arrives.
        pageModel.refreshView = layoutRefresh
        // setNewData swaps in the whole list, so every emission replaces what is shown rather than
        // appending to it.
        pageModel.currentTabListDataLiveData.observe(this) { (rcv.adapter as Adapter).setNewData(it) }
        pageModel.pageSize = 10
        pageModel.refreshPageDatas()
    }

    private fun initRcv(){
        // Span count 2 must match the adapter's span lookup, where the first position returns 2 to
        // fill a row.
        rcv.layoutManager = GridLayoutManager(rcv.context , 2 , RecyclerView.VERTICAL , false )
        rcv.adapter = Adapter()

    }

    class Adapter : BaseQuickAdapter<GroupBuyInfo, BaseViewHolder>(R.layout.layout_group_buy_info_list_item) {
        init {
            // The first item spans the full width of the two-column grid
            this.setSpanSizeLookup { gridLayoutManager, position ->
                if (position == 0) 2 else 1
            }
        }

        override fun convert(helper: BaseViewHolder, item: GroupBuyInfo) {
            helper.itemView.apply {
                item.let {
                    ivProductImage.load(it.productImage)
                    tvProductName.text = it.productName ?: ""
                    // A null groupNumber falls back to 2, while minNumber and maxNumber are passed
                    // through unchanged to the formatter.
                    tvProductDes.text =
                        StringFormat.获取几人成团_几份起拼_限购几份(
                            it.groupNumber ?: 2,
                            it.minNumber,
                            it.maxNumber
                        )
                    tvProductPrice.text = it.productPrice
                }
            }
        }
    }

    override fun getToolbarTitle(): String = "我的拼团"

    override fun setContentViewResId(): Int = R.layout.activity_group_buy_info_list
}
