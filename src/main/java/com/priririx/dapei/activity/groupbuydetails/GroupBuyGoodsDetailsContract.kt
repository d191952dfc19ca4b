/*
 * Contract for the group-buy goods details screen, grouping the presenter, model and view
 * interfaces that a screen implementation is coded against. The model holds product details in
 * LiveData filled by requestData, derives its price and cart getters from that data, and tracks
 * the banner page. The view takes display text as strings and reports user actions through
 * Int-based callbacks.
 */
package com.priririx.dapei.activity.groupbuydetails

import androidx.lifecycle.MutableLiveData
import androidx.recyclerview.widget.RecyclerView

import com.priririx.dapei.bean.dto.GoodsDetailsDTO

import java.math.BigDecimal

import tech.pririnor.common.base.IBaseView
import tech.pririnor.common.widget.TabLayout

interface GroupBuyGoodsDetailsContract {
    interface Presenter {
        /**
         * The nullable result lets an implementation report that no height is available.
         */
        fun getPictureDetailsHeight(set: Array<android.view.View>) : Int?
    }

    interface Model {
        fun getProductPrice(): BigDecimal
        fun getCartPrice(): BigDecimal
        fun getCartNum(): Int

        /**
         * A mutable holder, so observers see new details and the implementation can post null on
         * failure.
         */
        fun getLiveData(): MutableLiveData<GoodsDetailsDTO>

        /**
         * Text for the banner position; GroupBuyGoodsDetailsModel returns "current/total", or an
         * empty string before details load.
         */
        fun getPage(): String
        fun requestData()
        fun setCurrentPage(page: Int)
    }

    interface View : IBaseView {
        fun initScrollListener(function:(Int) -> Unit)

        fun setCartTotalProductNum(totalProductNum: String)

        fun finish()

        fun hideLoadingView()

        fun showEmptyStockView(isShow: Boolean)

        fun initTab(tabDatas: ArrayList<TabLayout.TabData>)

        fun setCurrentTab(position: Int)

        fun scrollToPictureDetails()

        fun getAddProductNum(): Int

        val goodsId: String

        fun setGuessLikeVisible(visible: Boolean)

        fun setToGroupBuyClickListener(listener: (Int) -> Unit)

        fun setMinNumber(minNumber: String)

        fun setSimpleRule(rule: String)

        val headerView: Array<android.view.View>

        val picDetailsLayout: RecyclerView

        val rcvBanner: RecyclerView

        val recommendRcv: RecyclerView

        fun updateCartUi(num: String, price: String)

        fun scrollTop()

        fun setBannerIndicator(indicator: String)

        fun setPrice(price: String)

        fun setOriginPrice(originPrice: String)

        fun setGoodsName(goodsName: String)

        fun setMaxNum(maxNum: Int)

        fun initShareView(listener: (Int) -> Unit)

        fun showShareView(showShareIcon: Boolean)

        fun showToolbar(show: Boolean)

        fun initRightOpenButton(listener: (Int, Boolean) -> Unit)

        fun setRightOpenButton(distance: Int)

        fun initOriginPrice()
        fun showNewerLimit(show: Boolean)
        fun showProgressDialog()
    }
}
