/*
 * Shows each banner entry as a full-width image page in the zhpan banner view. The library
 * inflates image_view for every page, and createViewHolder wraps it in a NetViewHolder. onBind
 * then forwards each entry to bindData, which loads the ad image and sends taps to
 * BannerClickHelper.
 */
package com.priririx.dapei.adapter.homerecommend

import android.view.View
import android.widget.ImageView
import com.priririx.dapei.R
import com.priririx.dapei.bean.dto.HomeRecommendBannerDTO
import com.priririx.dapei.helper.BannerClickHelper
import com.zhpan.bannerview.BaseBannerAdapter
import com.zhpan.bannerview.BaseViewHolder
import tech.pririnor.common.extension.load

class DapeiBannerAdapter : BaseBannerAdapter<HomeRecommendBannerDTO, DapeiBannerAdapter.NetViewHolder>() {

    override fun getLayoutId(viewType: Int) = R.layout.image_view

    override fun createViewHolder(itemView: View, viewType: Int): NetViewHolder {
        return NetViewHolder(itemView)
    }

    override fun onBind(
        holder: NetViewHolder,
        data: HomeRecommendBannerDTO,
        position: Int,
        pageSize: Int
    ) {
        holder.bindData(data, position, pageSize)
    }


    /**
     * 自定义ViewHolder
     */
    class NetViewHolder(itemView: View) : BaseViewHolder<HomeRecommendBannerDTO>(itemView) {
        /**
         * The cast assumes the root of R.layout.image_view is an ImageView; any other root view
         * would throw ClassCastException when the holder is created.
         */
        private val imageView: ImageView = itemView as ImageView

        override fun bindData(data: HomeRecommendBannerDTO, position: Int, pageSize: Int) {
            imageView.load(data.ad_image, R.drawable.home_recommend_banner_placeholder)
            imageView.setOnClickListener {
                BannerClickHelper.bannerClick(data, it.context)
            }
        }
    }


}
