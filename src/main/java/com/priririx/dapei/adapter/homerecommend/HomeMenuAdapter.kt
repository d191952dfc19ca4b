/*
 * Pages a home menu in the banner view, where each page holds a list of menu entries shown as a
 * grid. createViewHolder sets up each page's RecyclerView once, and onBind only passes that page's
 * list to HomeMenuViewHolder.
 */
package com.priririx.dapei.adapter.homerecommend

import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import com.priririx.dapei.R
import com.priririx.dapei.bean.dto.HomeRecommendMenuDTO
import com.priririx.dapei.view.GridDividerItemDecoration
import com.zhpan.bannerview.BaseBannerAdapter
import kotlinx.android.synthetic.main.layout_home_recommend_category_simple.view.*
import tech.pririnor.common.extension.toPx

class HomeMenuAdapter : BaseBannerAdapter<List<HomeRecommendMenuDTO>, HomeMenuViewHolder>() {

    override fun getLayoutId(viewType: Int) = R.layout.layout_home_recommend_category_simple

    override fun createViewHolder(itemView: View, viewType: Int): HomeMenuViewHolder {

        itemView.minimumHeight = 181f.toPx()
        itemView.rcvCategory.run {
            setHasFixedSize(true)
            // Five columns per row, so a page list of 10 entries fills two rows.
            layoutManager = GridLayoutManager(context, 5)
            overScrollMode = View.OVER_SCROLL_NEVER
            // The inner adapter must be set here, before any bind, because
            // HomeMenuViewHolder.bindData casts rcvCategory.adapter to this type.
            adapter = HomeMenuViewHolder.Adapter()
            addItemDecoration(GridDividerItemDecoration(15f.toPx(), 0))

        }
        return HomeMenuViewHolder(itemView)
    }

    override fun onBind(
        holder: HomeMenuViewHolder,
        data: List<HomeRecommendMenuDTO>,
        position: Int,
        pageSize: Int
    ) {
        holder.bindData(data, position, pageSize)
    }

}
