/*
 * Binds one banner page of menu entries. bindData hands the page's list to the grid adapter that
 * HomeMenuAdapter placed on rcvCategory, and that adapter draws each entry's icon and name. A tap
 * copies the entry into a HomeRecommendBannerDTO, so menu taps take the same BannerClickHelper
 * path as banner images.
 */
package com.priririx.dapei.adapter.homerecommend

import android.view.View
import com.chad.library.adapter.base.BaseQuickAdapter
import com.priririx.dapei.R
import com.priririx.dapei.bean.dto.HomeRecommendBannerDTO
import com.priririx.dapei.bean.dto.HomeRecommendMenuDTO
import com.priririx.dapei.helper.BannerClickHelper
import com.zhpan.bannerview.BaseViewHolder
import kotlinx.android.synthetic.main.layout_home_recommend_category_simple.view.*
import kotlinx.android.synthetic.main.layout_home_recommend_category_simple_item.view.*
import tech.pririnor.common.extension.load

class HomeMenuViewHolder constructor(itemView: View) :
    BaseViewHolder<List<HomeRecommendMenuDTO>>(itemView) {

    /**
     * replaceData swaps in the whole list, so a reused page shows only the entries of the page now
     * bound.
     */
    override fun bindData(data: List<HomeRecommendMenuDTO>, position: Int, pageSize: Int) {
        (itemView.rcvCategory.adapter as Adapter).replaceData(data)
    }

    class Adapter : BaseQuickAdapter<HomeRecommendMenuDTO, com.chad.library.adapter.base.BaseViewHolder>(R.layout.layout_home_recommend_category_simple_item) {

        override fun convert(helper: com.chad.library.adapter.base.BaseViewHolder, item: HomeRecommendMenuDTO) {


            helper.itemView.run {
                ivCategory.load(item.icon)
                // A null name shows as empty text.
                tvCategory.text = item.name ?: ""
                setOnClickListener {
                    // The menu's code is carried as category_id and its icon as ad_image, mapping
                    // menu fields onto banner fields.
                    val dto = HomeRecommendBannerDTO()
                    dto.goto_type = item.goto_type
                    dto.category_id = item.code
                    dto.ad_name = item.name
                    dto.ad_image = item.icon
                    BannerClickHelper.bannerClick(dto, it.context)
                }
                ivCategory.load(item.icon)
                tvCategory.text = item.name ?: ""

            }

        }
    }

}
