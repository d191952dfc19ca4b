/*
 * Runs a product details screen as a view that a presenter drives through GoodsDetailsContract.
 * The presenter calls these methods to fill a header view that is inflated once, to wire the share
 * button, tabs, cart bar and quantity button, and to get back RecyclerViews and the header array
 * so it can attach its own content. In rcv_details, position 0 is treated as the top and position
 * 1 as the start of the picture details. A running scroll offset, reset by scrollTop, picks the
 * selected tab by comparing it with the header's height. The progress dialog is kept in a field so
 * onStop can dismiss it.
 */
package com.priririx.dapei.activity.gooddetail

import android.content.Context
import android.content.Intent
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.priririx.dapei.R
import com.priririx.dapei.activity.login.LoginActivity
import com.priririx.dapei.common.UserModel
import com.flyco.tablayout.listener.OnTabSelectListener

import kotlinx.android.synthetic.main.activity_good_details.*
import kotlinx.android.synthetic.main.layout_goods_detials_header.view.*

import tech.pririnor.common.base.BaseActivity
import tech.pririnor.common.extension.gone
import tech.pririnor.common.extension.hide
import tech.pririnor.common.extension.setOnClickListener
import tech.pririnor.common.extension.setThru
import tech.pririnor.common.extension.show
import tech.pririnor.common.util.WidgetUtils
import tech.pririnor.common.widget.SharePopupWindow
import tech.pririnor.common.widget.TabLayout
import tech.pririnor.view.AddToCartButton

class GoodsDetailsActivity : BaseActivity<GoodsDetailsContract.Presenter>(), GoodsDetailsContract.View {

    companion object {
        /**
         * Opens this screen with the product id stored under the "id" extra, which goodsId later
         * reads back.
         */
        fun startActivity(context: Context, id: String) {
            val starter = Intent(context, GoodsDetailsActivity::class.java).putExtra("id", id)
            context.startActivity(starter)
        }
    }

    private val id by lazy {
        val mId = intent.getStringExtra("id")
        if (mId.isNullOrBlank()) {
            finish()
            toast("请联系客服")
        }
        ""
    }

    /**
     * Running sum of the dy values passed to onScrolled, set back to 0 only by scrollTop; it is
     * compared with the header height to choose the tab.
     */
    private var scrollHeight = 0 // 列表累计滚动距离
    private var dialog: AlertDialog? = null

    /**
     * Inflated with no parent on first access; every header setter and headerView share this one
     * instance.
     */
    private val header by lazy {                    // 详情头部视图
        LayoutInflater.from(this).inflate(R.layout.layout_goods_detials_header, null)
    }

    override fun obtainPresenter(): GoodsDetailsContract.Presenter {
        return GoodsDetailsPresenter(this)
    }

    override fun initView() {
        onClickListener()
        tv_check.setBackgroundColor(WidgetUtils.getColor(this, R.color.green))
    }

    override fun showVipPrice(vipPrice: String) {
        header.groupVipPrice.show()
        header.tvVipPrice.text = "会员价: ￥$vipPrice"
    }

    private fun onClickListener() {
        iv_back.setOnClickListener(1000L) { finish() }
    }

    override fun initShareView(listener: (platformType: Int) -> Unit) {
        iv_share.setOnClickListener(1000L) {
            SharePopupWindow(it.context).apply {
                setListener {
                    listener(it)
                    dismiss()
                }
                showAtLocation(layout, Gravity.BOTTOM, 0, 0)
            }
        }
    }

    override fun showShareView(isShow: Boolean) {
        if (isShow) {
            iv_share.show()
        } else {
            iv_share.gone()
        }
    }

    override fun initTab(tabDatas: ArrayList<TabLayout.TabData>) {
        // The tab strip starts hidden until showToolbar(true) is called.
        tab.hide()
        tab.setData(tabDatas)
        tab.setOnTabSelectListener(object : OnTabSelectListener {
            override fun onTabSelect(position: Int) {
                // Select and reselect both scroll, so tapping the tab that is already current
                // still moves the list to that section.
                when (position) {
                    0 -> scrollTop()
                    1 -> scrollToPictureDetails()
                }
            }

            override fun onTabReselect(position: Int) {
                when (position) {
                    0 -> scrollTop()
                    1 -> scrollToPictureDetails()
                }
            }
        })
    }

    override fun showToolbar(isShow: Boolean) {
        if (isShow) tab.show() else tab.hide()
    }

    override fun scrollTop() {
        rcv_details.scrollToPosition(0)
        // scrollToPosition reports no matching negative dy to onScrolled, so the offset is cleared
        // here to keep the tab choice in step.
        scrollHeight = 0
    }

    // 显示商品详情图片
    override fun scrollToPictureDetails() {
        val llm = rcv_details.layoutManager as LinearLayoutManager
        // While row 0 is still visible, child 1 is the next row, and its top is the distance still
        // to scroll. For example, a top of 640 makes scrollBy move 640 px, and onScrolled adds
        // that amount to scrollHeight. If child 1 is not laid out, nothing happens.
        if (llm.findFirstVisibleItemPosition() == 0) {
            val view = rcv_details.getChildAt(1)
            if (view != null) {
                val top = view.top
                rcv_details.scrollBy(0, top)
            }
        } else {
            // Row 0 has already left the screen, so the list jumps straight to adapter position 1.
            rcv_details.scrollToPosition(1)
        }
    }

    override val headerView: Array<View> get() = arrayOf(header)

    override fun initScrollListener(listener: (scrollY: Int) -> Unit) {
        rcv_details.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                scrollHeight += dy
                // With a 900 px header, offsets 0 to 899 select tab 0 and 900 or more select tab
                // 1; the listener then receives the same offset.
                setCurrentTab(if (scrollHeight >= header.height) 1 else 0)
                listener(scrollHeight)
            }
        })
    }

    override fun setCurrentTab(position: Int) {
        tab.currentTab = position
    }

    override val rcvBanner: RecyclerView get() = header.rcv_banner

    override fun setBannerIndicator(page: String) {
        header.tv_pager_indicator.text = page
    }

    override fun setGoodsName(name: String) {
        header.tv_title.text = name
    }

    override fun initOriginPrice() {
        header.tv_original_price.setThru()
    }

    override fun setPrice(price: String) {
        header.tv_special_price.text = price
    }
    override fun setOriginPrice(price: String) {
        header.tv_original_price.text = price
    }

    override fun setDiscountVisible(visible: Boolean) {
        if (visible) {
            header.rcv_discount.show()
        } else {
            header.rcv_discount.gone()
        }
    }

    override fun setGuessLikeVisible(visible: Boolean) {
        if (visible) {
            header.tv_recommend_title.show()
            header.rcv_recommend.show()
        } else {
            header.tv_recommend_title.gone()
            header.rcv_recommend.gone()
        }
    }

    override fun initRightOpenButton(listener: (num: Int, isAdd: Boolean) -> Unit) {
        header.rob
                .setSubImageRes(R.drawable.cart_sub)
                .setAddImageRes(R.drawable.cart_add)
                .setPromptBgColor(WidgetUtils.getColor(this, R.color.green))
                .setPromptTextSizeDp(14f)
                .setNumTextSizeDp(18f)
                .addNumChangeListener(listener)
                .setOnClickListener {
                    // A user who is not logged in gets a frozen quantity button and is sent to the
                    // login screen; the first click after logging in unfreezes the button.
                    if(!UserModel.isLogin(this)) {
                        header.rob.setCouldChange(false)
                        startActivity(Intent(this@GoodsDetailsActivity, LoginActivity::class.java))
                        return@setOnClickListener
                    }
                    if (!header.rob.isCouldChange) header.rob.setCouldChange(true)
                }
    }

    override fun updateCartUi(num: String, price: String) {
        // num must parse as an integer, or toInt throws. Zero or below gives the empty cart style
        // with price and unit hidden, and both texts are set afterwards in either case.
        if (num.toInt() <= 0) {
            iv_cart.setImageResource(R.drawable.tab_shoppingcart)
            tv_selected.setTextColor(WidgetUtils.getColor(this, R.color.gray90))
            tv_selected_num.setTextColor(WidgetUtils.getColor(this, R.color.gray90))
            tv_price.hide()
            tv_unit.hide()
        } else {
            iv_cart.setImageResource(R.drawable.tab_shoppingcart_select)
            tv_selected.setTextColor(WidgetUtils.getColor(this, android.R.color.black))
            tv_selected_num.setTextColor(WidgetUtils.getColor(this, android.R.color.black))
            tv_price.show()
            tv_unit.show()
        }

        tv_price.text = price
        tv_selected_num.text = num
    }

    override fun setCartTotalProductNum(totalNum: String) {
        // Only "0" and the empty string hide the badge; any other text is shown as it is.
        if (totalNum == "0" || totalNum.isEmpty()) {
            tv_cart_total_num.hide()
            return
        }
        tv_cart_total_num.show()
        tv_cart_total_num.text = totalNum
    }

    override fun setRightOpenButton(num: Int) {
        header.rob.num = num
    }

    override fun showEmptyStockView(show: Boolean) {
        if (show) {
            header.tvEmptyStockPrompt.show()
            // An out-of-stock product replaces the quantity button with the prompt, and the
            // opposite case restores the button.
            header.rob.hide()
        } else {
            header.tvEmptyStockPrompt.gone()
            header.rob.show()
        }
    }

    /**
     * 受新人限购
     */
    override fun showNewerLimit(show: Boolean) {
        if (show) {
            header.vNewerLimitFlag.show()
            header.tvNewerLimitPrompt.show()
        } else {
            header.vNewerLimitFlag.gone()
            header.tvNewerLimitPrompt.gone()
        }
    }

    /**
     * Reads the current count directly from the quantity button, whose upper limit is set through
     * setMaxNum.
     */
    override val addProductNum: Int get() {
        return header.rob.num
    }

    override fun setMaxNum(max: Int) {
        header.rob.maxNum = max
    }

    override val discountView: RecyclerView get() {
        return header.rcv_discount
    }

    override val picDetailsLayout: RecyclerView get() = rcv_details

    override val recommendRcv: RecyclerView get() = header.rcv_recommend

    override val goodsId: String get() = intent.getStringExtra("id").apply {
        if (isNullOrBlank()) {
            finish()
            toast("请联系客服")
        }
    }!!

    override fun initToCartButton(listener: () -> Unit) {
        // The cart button belongs to the included layout, so it is looked up by id inside that
        // layout before its label and click handler are replaced.
        val tvAddToCart: TextView = include_cart.findViewById(R.id.tv_add_to_cart)
        tvAddToCart.text = "去购物车"
        tvAddToCart.setOnClickListener(1000L) { listener() }
    }

    override fun showProgressDialog() {
        // run returns the value of show(), which is the displayed AlertDialog; keeping it in
        // dialog lets onStop close it.
        dialog = AlertDialog.Builder(this).run {
            setView(ProgressBar(this@GoodsDetailsActivity))
            show()
        }
    }

    override fun onStop() {
        super.onStop()
        // Closes any shown progress dialog when the screen stops, but the field still holds the
        // reference.
        dialog?.dismiss()
    }

    override fun hideLoadingView() {
        layoutLoading.gone()
    }

    override fun setDesc(desc: String) {
        header.tvDesc.text = desc
    }

    /**
     * Names the layout that the synthetic view references in this class, such as rcv_details and
     * tab, are imported from.
     */
    override fun setContentViewResId(): Int = R.layout.activity_good_details
}
