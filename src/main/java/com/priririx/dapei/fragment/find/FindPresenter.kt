/*
 * Binds the find screen's list and pull-to-refresh layout to FindModel. Pull-down calls refresh
 * and pull-up calls loadMore. Each result posted to the model's live data stops both spinners,
 * then either replaces or extends the adapter's items depending on the flag. Whenever the fragment
 * is unhidden with an empty list, a refresh fills it. The adapter casts in the observer and in the
 * hidden listener rely on initRcv having installed an RcvAdapter.
 */
package com.priririx.dapei.fragment.find

import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.priririx.dapei.R
import com.priririx.dapei.activity.recommenddetails.RecommendDetailsActivity
import com.priririx.dapei.bean.dto.FindDTO
import tech.pririnor.common.base.BasePresenter
import tech.pririnor.common.extension.load
import tech.pririnor.common.extension.observe
import tech.pririnor.common.util.WidgetUtils

class FindPresenter(private val view: FindContract.View) : BasePresenter(), FindContract.Presenter {

    private val model: FindContract.Model = FindModel()


    override fun observeLifeCycle(lifecycleOwner: LifecycleOwner) {
        model.getLiveData().observe(lifecycleOwner) {
            // Both spinners stop before the null check, so a failed request, which posts null,
            // still ends the loading indicators while leaving the items in place.
            view.getRefreshLayout().apply {
                finishLoadMore()
                finishRefresh()
            }
            if (it == null) {
                return@observe
            }
            (view.getRcv().adapter as RcvAdapter).apply {
                if (it.second) {
                    replaceData(it.first)
                } else {
                    val data = this.data
                    data.addAll(it.first)
                    replaceData(data)
                }
            }

        }
    }


    override fun initView() {
        initToolbar()
        initRcv()
        initRefreshLayout()
        view.setOnHiddenChanged {
            if (it) {

            } else {
                // Reloading only when the list is empty keeps the loaded pages when the screen is
                // shown again.
                if ((view.getRcv().adapter as RcvAdapter).data.isEmpty()) {
                    model.refresh()
                }
                view.changeStatusBar()
            }
        }

    }

    /**
     * 初始化ToolBar
     */
    private fun initToolbar() {
        view.initToolBar()
    }

    /**
     * 初始化Recyclerview
     */
    private fun initRcv() {
        view.getRcv().apply {
            setHasFixedSize(true)
            layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
            val rcvAdapter = RcvAdapter()
            rcvAdapter.openLoadAnimation()
            rcvAdapter.setOnItemClickListener { _, _, position ->
                if (rcvAdapter.data[position].id == null) {
                    return@setOnItemClickListener
                }
                RecommendDetailsActivity.startActivity(
                    context,
                    rcvAdapter.data[position].id!!,
                    rcvAdapter.data[position].name ?: ""
                )
            }
            adapter = rcvAdapter
            itemAnimator = DefaultItemAnimator()
            addItemDecoration(DividerItemDecoration(context, RecyclerView.VERTICAL).apply {
                setDrawable(WidgetUtils.getDrawable(context, R.drawable.shape_height_10))
            })
        }


    }

    /**
     * 初始化RefreshLayout
     */
    private fun initRefreshLayout() {
        view.getRefreshLayout().apply {
            setEnableRefresh(true)
            setEnableLoadMore(true)
            setOnRefreshListener {
                model.refresh()
            }
            setOnLoadMoreListener {
                model.loadMore()
            }
        }
    }

    class RcvAdapter : BaseQuickAdapter<FindDTO, BaseViewHolder>(R.layout.layout_find_item) {
        override fun convert(helper: BaseViewHolder, item: FindDTO) {
            val itemView = helper.itemView
            val params = itemView.layoutParams as RecyclerView.LayoutParams
            // The margin is reset to 0 for every other position because recycled item views may
            // still carry the 10dp margin set for position 0.
            if (helper.adapterPosition == 0) {
                params.topMargin = WidgetUtils.dp2px(itemView.context, 10f).toInt()
            } else {
                params.topMargin = 0
            }
            itemView.layoutParams = params
            itemView.findViewById<TextView>(R.id.tv_title).text = item.name
            val iv = itemView.findViewById<ImageView>(R.id.iv)

            iv.load(item.image, 4f)
        }
    }
}
