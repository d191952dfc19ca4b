/*
 * Turns a tapped home banner into navigation, with its goto_type choosing a web page, a category
 * list, a goods detail screen, or an internal or sale activity screen. The two public entry points
 * differ only in whether a Fragment is supplied. Both lead into the private overload, which needs
 * a non-null context. Only the category branch is asynchronous: it loads the category, builds a
 * sub-category list, and opens the second-level category screen on the main thread.
 */
package com.priririx.dapei.helper

import android.content.Context

import androidx.fragment.app.Fragment

import com.priririx.dapei.activity.categorysecond.SecondCategoryActivity
import com.priririx.dapei.activity.gooddetail.GoodsDetailsActivity
import com.priririx.dapei.activity.groupbuyinfolist.GroupBuyInfoListActivity
import com.priririx.dapei.activity.invite.InviteActivity
import com.priririx.dapei.activity.newergift.NewerGiftActivity
import com.priririx.dapei.activity.saleactivity.SaleActivity
import com.priririx.dapei.activity.web.WebActivity
import com.priririx.dapei.bean.dto.CategoryDTO.CategoryItemDTO
import com.priririx.dapei.bean.dto.HomeRecommendBannerDTO
import com.priririx.dapei.common.UserModel
import com.priririx.dapei.model.CommonCategoryModel

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers

import tech.pririnor.common.bean.ResponseBean
import tech.pririnor.common.extension.toast
import tech.pririnor.common.helper.Live

object BannerClickHelper {

    fun bannerClick(bannerDTO: HomeRecommendBannerDTO, context: Context) {
        bannerClick(bannerDTO, context, null)
    }

    fun bannerClick(bannerDTO: HomeRecommendBannerDTO, fragment: Fragment) {
        bannerClick(bannerDTO, fragment.context, fragment)
    }

    private fun bannerClick(bannerDTO: HomeRecommendBannerDTO, context: Context? = null,
            fragment: Fragment? = null) {
        // A fragment that is not attached has no context, so the click is dropped silently.
        context ?: return
        val adType = bannerDTO.goto_type
        // A null goto_type, or a code that is not in BannerGotoTypeEnum, matches no branch, and
        // nothing happens.
        if (adType != null && adType == BannerGotoTypeEnum.WEB.code) { // 网页链接
            bannerDTO.ad_url ?: return
            WebActivity.start(context, bannerDTO.ad_url!!,
                    bannerDTO.ad_name ?: "", bannerDTO.share_title, bannerDTO.share_content,
                    bannerDTO.share_url, bannerDTO.share_icon)
        } else if (adType != null && adType == BannerGotoTypeEnum.CATEGORY.code) { // 商品分类
            val categoryId = bannerDTO.category_id ?: return
            // observeOn delivers the result on the main thread, so the toast and the activity
            // start run there.
            val request = CommonCategoryModel.getCategory(categoryId)
                    .observeOn(AndroidSchedulers.mainThread())
            fragment?.apply {
                request.compose(Live.bindLifecycle(this))
            }
            request.subscribe { bean ->
                context ?: return@subscribe
                // A non-success code shows the server message, or a fallback text, and opens
                // nothing.
                if (bean.code != ResponseBean.SUCCESS) {
                    context.toast(bean.message ?: "获取分类标签失败")
                    return@subscribe
                }

                val data = bean.data
                val dataList = data?.category
                // A null or empty category list ends the branch without any message.
                if (dataList == null || dataList.isEmpty()) return@subscribe

                // 初始化子分类
                val categoryList = mutableListOf<CategoryItemDTO>()
                // Index 0 is a synthetic entry carrying the banner's own category id, so the list
                // always has a first element. Every returned category's children follow it in
                // order; for example, two categories with 3 and 2 children give 6 entries.
                categoryList.add(CategoryItemDTO(categoryId, 1, "全部", "0", "",
                        null))
                dataList.forEach { item ->
                    item.child?.let { categoryList.addAll(it) }
                }

                // The "全部" entry, the banner's own category, supplies the id passed on, so the
                // list opens at tab 0 with all of the category's goods.
                val firstCategory = CategoryItemDTO(
                        categoryList.first().categoryId,
                        3,
                        bannerDTO.ad_name ?: "",
                        categoryId,
                        "",
                        categoryList
                )

                // Tab index 0 selects the synthetic entry built above.
                SecondCategoryActivity.startActivity(context,
                        categoryList.first().categoryId, 0, firstCategory,
                        bannerDTO.ad_name ?: "")
            }
        } else if (adType != null && adType == BannerGotoTypeEnum.PRODUCT.code) { // 商品详情
            // A banner without product_id is ignored.
            bannerDTO.product_id ?: return
            GoodsDetailsActivity.startActivity(context, bannerDTO.product_id!!)
        } else if (adType != null && adType == BannerGotoTypeEnum.ACTIVITY.code) { // 内部活动
            // Codes other than the four listed here do nothing; the "51" case passes the code
            // itself on to the sale screen.
            when (bannerDTO.code) {
                "51" -> {
                    SaleActivity.startActivity(context, bannerDTO.code!!)
                }
                "group" -> {
                    GroupBuyInfoListActivity.startActivity(context)
                }

                "newer_gift" -> {
                    NewerGiftActivity.startActivity(context)
                }

                "invite" -> {
                    // The invite screen takes the current user's invite code and nickname from
                    // UserModel.
                    InviteActivity.startActivity(context, UserModel.inviteCode,
                            UserModel.nickName)
                }
            }
        } else if (adType != null && adType == BannerGotoTypeEnum.SALE_ACTIVITY.code) { // 营销活动
            // A missing code is passed on as an empty string rather than stopping the navigation.
            SaleActivity.startActivity(context, bannerDTO.code ?: "")
        }
    }

    /**
     * These numbers are compared with goto_type; for example, goto_type 3 opens the goods detail
     * screen for product_id.
     */
    enum class BannerGotoTypeEnum(val code: Int) {
        WEB(1),
        CATEGORY(2),
        PRODUCT(3),
        ACTIVITY(4),

        /**
         * 营销活动
         */
        SALE_ACTIVITY(5)
    }
}
