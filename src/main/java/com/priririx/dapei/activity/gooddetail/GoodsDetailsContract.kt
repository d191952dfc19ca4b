/*
 * Defines the View, Model and Presenter interfaces for the goods details screen. View exposes the
 * banner, discount, recommendation and picture-detail lists and the header views. It also has
 * setters for names, prices, tabs, stock, share and cart UI. User actions come back through
 * callback hooks for scroll, share platform, quantity changes and jumping to the cart. Model
 * fetches the details into a LiveData, and its price, cart and page getters read the last value
 * posted there. Presenter only reports the picture-details height worked out from the header
 * views.
 */
package com.priririx.dapei.activity.gooddetail

import androidx.lifecycle.MutableLiveData
import androidx.recyclerview.widget.RecyclerView
import com.priririx.dapei.bean.dto.GoodsDetailsDTO
import java.math.BigDecimal
import tech.pririnor.common.base.IBaseView
import tech.pririnor.common.widget.TabLayout

interface GoodsDetailsContract {

    /**
     *  商品详情 view 接口
     */
    interface View : IBaseView {
        val rcvBanner: RecyclerView
        val headerView: Array<android.view.View>
        val discountView: RecyclerView
        val recommendRcv: RecyclerView
        val picDetailsLayout: RecyclerView
        val addProductNum: Int
        fun scrollTop()
        fun initTab(tabDatas: ArrayList<TabLayout.TabData>)
        fun initScrollListener(listener: (scrollY: Int) -> Unit)
        fun setCurrentTab(currentTab: Int)
        fun showToolbar(isShow: Boolean)
        fun setDesc(desc: String)
        fun setGoodsName(goodsName: String)
        fun setOriginPrice(originPrice: String)
        fun initOriginPrice()
        fun setPrice(price: String)
        fun showVipPrice(vipPrice: String)
        fun showNewerLimit(visible: Boolean)
        fun setDiscountVisible(visible: Boolean)
        fun setGuessLikeVisible(visible: Boolean)
        fun initToCartButton(jumpCart: () -> Unit)
        fun initShareView(listener: (platformType: Int) -> Unit)
        /**
         * listener receives the new count and whether it went up.
         */
        fun initRightOpenButton(listener: (num: Int, isAdd: Boolean) -> Unit)
        fun setRightOpenButton(num: Int)
        fun setBannerIndicator(indicator: String)
        fun showEmptyStockView(show: Boolean)
        fun updateCartUi(num: String, price: String)
        fun showProgressDialog()
        fun hideLoadingView()
        fun scrollToPictureDetails()
        fun showShareView(isShow: Boolean)
        fun setCartTotalProductNum(productTotalNum: String)
        fun setMaxNum(num: Int)
        val goodsId: String
        fun finish()
    }


    /**
     *  商品详情 presenter 接口
     */
    interface Presenter {
        /**
         * The result is nullable, so callers must handle a height that could not be worked out.
         */
        fun getPictureDetailsHeight(headViews: Array<android.view.View>): Int?
    }


    /**
     *  商品详情 Data 接口
     */
    interface Model {
        /**
         * Results arrive through getLiveData() rather than a return value. GoodsDetailsModel posts
         * null there when the request fails.
         */
        fun requestData()
        /**
         * GoodsDetailsModel stores the position exactly as given, with no bounds check, and
         * getPage shows it as the page number.
         */
        fun setCurrentPage(position: Int)
        /**
         * Returns a BigDecimal so prices are kept without floating-point rounding.
         */
        fun getProductPrice(): BigDecimal
        fun getCartPrice(): BigDecimal
        fun getCartNum(): Int
        /**
         * Combines the page set through setCurrentPage with the banner image count into
         * "page/total" text.
         */
        fun getPage(): String
        fun getLiveData(): MutableLiveData<GoodsDetailsDTO?>
    }
}
