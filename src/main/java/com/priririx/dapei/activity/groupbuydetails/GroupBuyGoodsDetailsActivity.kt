/*
 * Runs the group-buy goods detail screen, which is launched through the companion `startActivity`
 * with a goods id. `GroupBuyGoodsDetailsPresenter`, returned from `obtainPresenter`, drives the
 * screen by calling the View methods. A header view is inflated once and used for the banner,
 * name, prices, rules, quantity button and recommendations, while `rcv_details` holds the picture
 * details. A running `scrollHeight`, updated in `onScrolled` and zeroed by `scrollTop`, is
 * compared with the header's height to pick the tab. The bottom cart bar is filled from numeric
 * strings.
 */
package com.priririx.dapei.activity.groupbuydetails

import android.content.Context
import android.content.Intent
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ProgressBar

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.priririx.dapei.R
import com.priririx.dapei.activity.gooddetail.GoodsDetailsActivity
import com.priririx.dapei.activity.login.LoginActivity
import com.priririx.dapei.common.UserModel
import com.flyco.tablayout.listener.OnTabSelectListener

import kotlinx.android.synthetic.main.activity_group_buy_good_details.*
import kotlinx.android.synthetic.main.layout_group_buy_goods_detials_header.view.*

import tech.pririnor.common.base.BaseActivity
import tech.pririnor.common.base.BasePresenter
import tech.pririnor.common.extension.gone
import tech.pririnor.common.extension.hide
import tech.pririnor.common.extension.setOnClickListener
import tech.pririnor.common.extension.setThru
import tech.pririnor.common.extension.show
import tech.pririnor.common.util.WidgetUtils
import tech.pririnor.common.widget.TabLayout
import tech.pririnor.common.widget.SharePopupWindow
import tech.pririnor.view.AddToCartButton

class GroupBuyGoodsDetailsActivity : BaseActivity<BasePresenter>(), GroupBuyGoodsDetailsContract.View {
    /**
     * Read lazily from the "id" extra. The `!!` throws if the activity was started without that
     * extra, so callers should launch it through the companion `startActivity`, which always puts
     * it.
     */
    private val id: String by lazy { intent.getStringExtra("id")!! }
    /**
     * Inflated on first access and then reused, so `headerView`, `rcvBanner`, `recommendRcv` and
     * every header setter all work on this same view. With a null parent, its layout params come
     * from whatever later adds it.
     */
    private val detailsHeader: View by lazy {
        LayoutInflater.from(this).inflate(R.layout.layout_group_buy_goods_detials_header, null)
    }
    /**
     * Sum of every `dy` reported to `onScrolled`, set back to 0 by `scrollTop`. It stands for how
     * far the list is from its top, in pixels.
     */
    private var scrollHeight = 0
    /**
     * Holds the last dialog from `showProgressDialog` so that `onStop` can dismiss it.
     */
    private var dialog: AlertDialog? = null

    companion object {
        fun startActivity(context: Context, id: String) {
            val intent = Intent(context, GroupBuyGoodsDetailsActivity::class.java)
            intent.putExtra("id", id)
            context.startActivity(intent)
        }
    }

    override fun setContentViewResId(): Int {
        return R.layout.activity_group_buy_good_details
    }

    override fun obtainPresenter(): BasePresenter? {
        return GroupBuyGoodsDetailsPresenter(this)
    }

    override fun initView() {
        onClickListener()
        tv_check.setBackgroundColor(WidgetUtils.getColor(this, R.color.green))
    }

    private fun onClickListener() {
        iv_back.setOnClickListener(1000L) {
            finish()
        }
    }

    override fun initShareView(listener: (platformId: Int) -> Unit) {
        iv_share.setOnClickListener(1000L) {
            val window = SharePopupWindow(iv_share.context).apply {
                setListener {
                    listener(it)
                    dismiss()
                }
            }
            window.showAtLocation(layout, Gravity.BOTTOM, 0, 0)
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
        // The tab stays hidden until the presenter calls `showToolbar(true)`.
        tab.hide()
        tab.setData(tabDatas)
        tab.setOnTabSelectListener(object : OnTabSelectListener {
            override fun onTabSelect(position: Int) {
                // Only positions 0 and 1 are handled; any other position does nothing. Reselect
                // does the same, so tapping the current tab still scrolls again.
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
        if (isShow) {
            tab.show()
        } else {
            tab.hide()
        }
    }

    override fun scrollTop() {
        rcv_details.scrollToPosition(0)
        // A jump through `scrollToPosition` does not arrive as a `dy` in `onScrolled`, so the
        // counter is zeroed here by hand to match the top position.
        scrollHeight = 0
    }

    override fun scrollToPictureDetails() {
        val layoutManager = rcv_details.layoutManager as LinearLayoutManager
        // When the header is the first visible item and row 1 is laid out, row 1 is already on
        // screen, and scrollToPosition(1) would not move it to the top. Scrolling by row 1's top
        // offset puts it at the top instead, and that scroll also reaches onScrolled, so
        // scrollHeight stays in step. Without a row 1 on screen (the header fills it, or there are
        // no picture details) scrollToPosition(1) is used.
        if (layoutManager.findFirstVisibleItemPosition() == 0 && rcv_details.getChildAt(1) != null) {
            rcv_details.scrollBy(0, rcv_details.getChildAt(1).top)
        } else {
            rcv_details.scrollToPosition(1)
        }
    }

    /**
     * Each call returns a new one-element array around the same header instance.
     */
    override val headerView: Array<View> get() {
        return arrayOf(detailsHeader)
    }

    override fun initScrollListener(listener: (scrollHeight: Int) -> Unit) {
        rcv_details.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Example: with a header 800 px tall, scrolls of 300 then 600 give 900, which is
                // at least 800, so tab 1 is chosen. A later scroll of -200 gives 700, which
                // selects tab 0.
                scrollHeight += dy
                setCurrentTab(
                    when (scrollHeight >= detailsHeader.height) {
                        true -> 1
                        else -> 0
                    }
                )
                // The listener gets the running total after the tab has already been updated.
                listener(scrollHeight)
            }
        })
    }

    override fun setCurrentTab(position: Int) {
        tab.currentTab = position
    }

    override val rcvBanner: RecyclerView get() {
        // Looked up with `findViewById` on the header each time this is read.
        return detailsHeader.findViewById(R.id.rcv_banner)
    }

    override fun setBannerIndicator(page: String) {
        detailsHeader.tv_pager_indicator.text = page
    }

    override fun setGoodsName(name: String) {
        detailsHeader.tv_title.text = name
    }

    override fun initOriginPrice() {
        detailsHeader.tv_original_price.setThru()
    }

    override fun setPrice(price: String) {
        detailsHeader.tv_special_price.text = price
    }

    override fun setOriginPrice(price: String) {
        detailsHeader.tv_original_price.text = price
    }

    override fun setGuessLikeVisible(visible: Boolean) {
        if (visible) {
            detailsHeader.tv_recommend_title.show()
            detailsHeader.rcv_recommend.show()
        } else {
            detailsHeader.tv_recommend_title.gone()
            detailsHeader.rcv_recommend.gone()
        }
    }

    override fun initRightOpenButton(listener: (type: Int, isLogin: Boolean) -> Unit) {
        // The builder calls style the quantity button and forward its number changes, with the
        // type and login flag, to the presenter's listener.
        detailsHeader.rob
            .setSubImageRes(R.drawable.cart_sub)
            .setAddImageRes(R.drawable.cart_add)
            .setPromptBgColor(WidgetUtils.getColor(this, R.color.green))
            .setPromptTextSizeDp(14F)
            .setNumTextSizeDp(18F)
            .addNumChangeListener(listener)
            .setOnClickListener {
                // When no user is logged in, the button is locked and the login screen opens. The
                // early return keeps the lock on, so only a click made after logging in unlocks
                // it.
                if (!UserModel.isLogin(this)) {
                    detailsHeader.rob.setCouldChange(false)
                    startActivity(Intent(this, LoginActivity::class.java))
                    return@setOnClickListener
                }
                if (!detailsHeader.rob.isCouldChange) {
                    detailsHeader.rob.setCouldChange(true)
                }
            }
    }

    override fun updateCartUi(num: String, price: String) {
        // `parseInt` throws `NumberFormatException` on an empty or non-numeric `num`. Example: "0"
        // shows the plain cart icon in gray and hides the price, while "3" shows the selected icon
        // in black. The price and count text are written in both cases.
        if (Integer.parseInt(num) <= 0) {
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
        // Only an exact "0" or an empty string hides the badge; any other text is shown as it is.
        if (totalNum != "0" && totalNum.isNotEmpty()) {
            tv_cart_total_num.show()
            tv_cart_total_num.text = totalNum
        } else {
            tv_cart_total_num.hide()
        }
    }

    override fun setRightOpenButton(num: Int) {
        detailsHeader.rob.setNum(num)
    }


    override fun showEmptyStockView(show: Boolean) {
        if (show) {
            detailsHeader.tvEmptyStockPrompt.show()
            // An out-of-stock item shows the prompt and hides the quantity button, so no amount
            // can be picked.
            detailsHeader.rob.hide()
        } else {
            detailsHeader.tvEmptyStockPrompt.gone()
            detailsHeader.rob.show()
        }
    }

    override fun showNewerLimit(show: Boolean) {
        if (show) {
            detailsHeader.vNewerLimitFlag.show()
        } else {
            detailsHeader.vNewerLimitFlag.gone()
        }
    }

    override fun getAddProductNum(): Int {
        return detailsHeader.rob.getNum()
    }

    override fun setMaxNum(max: Int) {
        detailsHeader.rob.setMaxNum(max)
    }

    override val picDetailsLayout: RecyclerView get() {
        return rcv_details
    }

    override val recommendRcv: RecyclerView get() {
        return detailsHeader.rcv_recommend
    }

    override val goodsId: String get() {
        return id
    }

    override fun showProgressDialog() {
        // A bare `ProgressBar` is the dialog's whole content. The reference is kept so that
        // `onStop` can close it.
        dialog = AlertDialog.Builder(this).setView(ProgressBar(this)).show()
    }

    override fun onStop() {
        super.onStop()
        // Closes any open progress dialog when the screen stops. The safe call does nothing if no
        // dialog was ever shown.
        dialog?.dismiss()
    }

    override fun hideLoadingView() {
        // Removes the loading layout (`gone`); the presenter calls this once the content is ready.
        layoutLoading.gone()
    }
    override fun setSimpleRule(content: String) { //拼团规则
        detailsHeader.tvSimpleRule.text = content
    }

    override fun setMinNumber(content: String) { //多少人成团
        detailsHeader.tvMinNumber.text = content
    }

    override fun setToGroupBuyClickListener(listener:(num:Int)->Unit){
        tvToGroupBuy.setOnClickListener {
            // The quantity is read from the button at click time, not when the listener is set, so
            // it reflects the user's latest choice.
            listener.invoke(getAddProductNum())
        }
    }
}
