/*
 * Shows a user's coupons in a three-tab list (unused, used, expired) and implements the
 * DiscountContract view for a DiscountPresenter. Tab selection is forwarded through
 * setOnTabSelectedListener, tab counts arrive through setTabMsg, and rows arrive through
 * replaceCouponData, which the inner Adapter binds one by one. Binding reads the shared
 * deliverPhone and price fields and the selected tab at bind time, so these fields only affect
 * rows bound after they are set. When deliverPhone is non-empty, an unused coupon that belongs to
 * that phone and fits the price becomes clickable and reports its minimum and discount through
 * onItemClickListener.
 */
package com.priririx.dapei.activity.discount

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.priririx.dapei.R
import com.priririx.dapei.bean.dto.CouponItemDTO
import com.flyco.tablayout.CommonTabLayout
import com.flyco.tablayout.listener.CustomTabEntity
import com.flyco.tablayout.listener.OnTabSelectListener

import java.math.BigDecimal

import tech.pririnor.common.base.BaseActivity
import tech.pririnor.common.extension.gone
import tech.pririnor.common.extension.hide
import tech.pririnor.common.extension.setOnClickListener
import tech.pririnor.common.extension.show
import tech.pririnor.common.iview.IRefreshView
import tech.pririnor.common.util.WidgetUtils
import tech.pririnor.common.widget.RefreshLayout

class DiscountActivity : BaseActivity<DiscountContract.Presenter>(),
    DiscountContract.View {

    /**
     * Tab order here fixes the index used by setTabMsg and by getCurrentSelectedTab, so reordering
     * these titles changes which style each tab's rows get.
     */
    private val tabTitle = arrayOf("未使用", "已使用", "已过期")
    private val tabDataList = ArrayList<CustomTabEntity>().apply {
        tabTitle.forEach { title ->
            add(object : CustomTabEntity {
                override fun getTabTitle(): String = title
                // An icon id of 0 is returned for both states, so the tabs carry titles only.
                override fun getTabSelectedIcon(): Int = 0
                override fun getTabUnselectedIcon(): Int = 0
            })
        }
    }

    /**
     * An empty string means no delivery phone is set; convert then leaves every row's tap handling
     * alone and skips the ownership and price checks.
     */
    private var deliverPhone = ""


    /**
     * Stays null until setPrice is called; while null, the too-low-price check in convert yields
     * false.
     */
    private var price : BigDecimal? = null

    //优惠券点击事件
    private var onItemClickListener:(minimum:String,discount:String)->Unit = { _,_->}

    override fun setContentViewResId(): Int = R.layout.activity_discount

    override fun obtainPresenter(): DiscountContract.Presenter =
        DiscountPresenter(this)

    /**
     * initRcvView must run before replaceCouponData is used, since that method casts the list's
     * adapter to Adapter.
     */
    override fun initView() {
        initToolbar()
        initTabView()
        initRefreshView()
        initRcvView()
        setEmptyPrompt("您还没有优惠券哦")
    }

    override fun initToolbar() {
        findViewById<ConstraintLayout>(R.id.toolbar).apply {
            //返回键
            findViewById<View>(R.id.iv_back).setOnClickListener(1000) {
                finish()
            }
            //标题
            findViewById<TextView>(R.id.tv_toolbar_title).text = "优惠券"
            findViewById<View>(R.id.tv_toolbar_title).show()
            //去掉搜索
            findViewById<View>(R.id.iv_search).hide()
        }

    }

    /**
     * Only a fresh selection reaches the listener; tapping the already selected tab does nothing.
     */
    override fun setOnTabSelectedListener(listener: (position: Int) -> Unit) {
        findViewById<CommonTabLayout>(R.id.tab)
            .setOnTabSelectListener(object : OnTabSelectListener {
                override fun onTabSelect(position: Int) {
                     listener(position)
                }

                override fun onTabReselect(position: Int) {
                }

            })
    }

    private fun initTabView() {
        findViewById<CommonTabLayout>(R.id.tab)
            .setTabData(tabDataList)
    }

    /**
     * Adds 1 to the tab layout's zero-based index, so the first tab returns 1. convert compares
     * this value with the DiscountContract tab constants.
     */
    override fun getCurrentSelectedTab(): Int {
        return findViewById<CommonTabLayout>(R.id.tab)
            .currentTab+1
    }

    private fun initRefreshView() {
        findViewById<RefreshLayout>(R.id.layout_refresh)
            .setEnableRefresh(true)
            .setEnableLoadMore(true)

    }

    override fun getRefreshView(): IRefreshView {
        return findViewById<RefreshLayout>(R.id.layout_refresh)
    }

    /**
     * Uses gone rather than hide when hiding, so the empty view gives up its layout space.
     */
    override fun showEmptyView(show: Boolean) {
        if (show) {
            findViewById<View>(R.id.includeEmptyView).show()
        } else {
            findViewById<View>(R.id.includeEmptyView).gone()
        }
    }

    override fun setEmptyPrompt(prompt: String) {
        findViewById<View>(R.id.includeEmptyView)
            .findViewById<TextView>(R.id.tvEmptyPrompt)
            .text = prompt
    }

    override fun initRcvView() {
        findViewById<RecyclerView>(R.id.rcv).apply {
            layoutManager =
                LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
            setHasFixedSize(true)
            val adapter = Adapter()
            adapter.openLoadAnimation()
            //列表底部留出间距
            val footer =
                LayoutInflater.from(context).inflate(R.layout.layout_empty, null)
            // A view inflated without a parent normally has no layout params, so a new one with
            // width 0 and a 10dp height is built. The height is then set again so an existing
            // params object also ends at 10dp.
            val layoutParams = footer.layoutParams ?: ViewGroup.LayoutParams(
                0,
                WidgetUtils.dp2px(context, 10f).toInt()
            )
            layoutParams.height = WidgetUtils.dp2px(context, 10f).toInt()
            footer.layoutParams = layoutParams
            adapter.addFooterView(footer)
            setAdapter(adapter)
        }
    }

    /**
     * 优惠券点击事件
     * @param listener 回调函数 objArg1 最低消费 objArg2 优惠金额
     */
    override fun setOnItemClickListener(listener:(String, String)->Unit) {
        this.onItemClickListener = listener
    }

    override fun setDeliverPhone(phone: String) {
        deliverPhone = phone
    }

    /**
     * BigDecimal throws NumberFormatException if the string is not a valid number, such as an
     * empty string.
     */
    override fun setPrice(price: String) {
        this.price = BigDecimal(price)
    }

    /**
     * Reads exactly three entries, so numbers must hold at least three values. For example, [2, 0,
     * 5] gives the titles "未使用(2)", "已使用" and "已过期(5)". A zero count shows the bare title.
     */
    override fun setTabMsg(numbers: Array<Int>) {
        for (i in 0 until 3){
            if(numbers[i]==0)
                findViewById<CommonTabLayout>(R.id.tab).getTitleView(i).text = tabTitle[i]
            else
                findViewById<CommonTabLayout>(R.id.tab).getTitleView(i)
                    .text = "${tabTitle[i]}(${numbers[i]})"
        }
    }

    /**
     * Throws if the list has no adapter or a different one, which is why initView installs Adapter
     * first.
     */
    override fun replaceCouponData(dataList: List<CouponItemDTO>) {
        (findViewById<RecyclerView>(R.id.rcv).adapter as DiscountActivity.Adapter)
            .replaceData(dataList)
    }


    /**
     * Inner, not nested, so binding can read the activity's deliverPhone, price,
     * onItemClickListener and selected tab.
     */
    inner class Adapter :
        BaseQuickAdapter<CouponItemDTO, BaseViewHolder>(R.layout.layout_coupon_item) {
        /**
         * Styles are set on each bind, so every branch must set all the colours it relies on, or a
         * recycled row keeps the previous coupon's look.
         */
        override fun convert(helper: BaseViewHolder, item: CouponItemDTO) {
            helper.itemView.apply {
                // In delivery mode, each row starts out non-clickable; only an eligible unused
                // coupon below is made clickable again.
                if (deliverPhone.isNotEmpty())
                    isClickable = false
                //标题
                findViewById<TextView>(R.id.tv_coupon).text = item.coupon.coupon ?: ""
                findViewById<TextView>(R.id.tv_coupon_name).text = item.coupon.name ?: ""
                //描述
                val minimum = item.coupon.minimum
                // minimum is parsed as a float. "30" gives "满30元可用" and "0" gives the any-amount
                // text. A negative value falls to the else branch and gives an empty line. A
                // non-numeric string throws.
                findViewById<TextView>(R.id.tv_des_simple).text = when {
                    minimum == null -> ""
                    minimum.toFloat() > 0f -> "满${minimum}元可用"
                    minimum.toFloat() == 0f -> "满任意金额可用"
                    else -> ""
                }
                // Falls back to "当前" when the coupon has no mobile number.
                findViewById<TextView>(R.id.tv_limit).text = "仅限" + (item.mobile ?: "当前") + "用户使用"
                findViewById<TextView>(R.id.tv_timeout).text = "限" + item.end + "前使用"
                findViewById<TextView>(R.id.tv_des).text = item.coupon.des
                // Toggles the full description and its divider together, based on the
                // description's current visibility.
                findViewById<ImageView>(R.id.iv_arrow).setOnClickListener(1000) {
                    if (findViewById<TextView>(R.id.tv_des).visibility == View.VISIBLE) {
                        findViewById<View>(R.id.v_line_h_2).gone()
                        findViewById<TextView>(R.id.tv_des).gone()
                    } else {
                        findViewById<View>(R.id.v_line_h_2).show()
                        findViewById<TextView>(R.id.tv_des).show()
                    }
                }
                //窗口风格
                when (getCurrentSelectedTab()) {
                    DiscountContract.UNUSE -> {
                        if (deliverPhone.isNotEmpty()) {
                            //当外卖手机号码不为空
                            if (deliverPhone != item.mobile) {
                                //当优惠券不属于订单用户
                                setUsedView(this)
                                // Returning here skips the green styling below, so a coupon that
                                // belongs to another phone is drawn like a used one.
                                return
                            } else {
                                //优惠券属于 更改优惠券窗口属性
                                val priceTooLow = price?.run {
                                    // The coupon is too costly if the order price is below either
                                    // the discount amount or the minimum spend; a missing value
                                    // counts as "0". For example, with a price of 20, a discount
                                    // of "5" and a minimum of "30", 20 − 30 = −10 < 0, so the row
                                    // is greyed out.
                                    subtract(BigDecimal(item.coupon.coupon ?: "0")).toDouble()<0 ||
                                        subtract(BigDecimal(item.coupon.minimum ?: "0")).toDouble()<0
                                } ?: false
                                if (priceTooLow){
                                    //订单金额小于优惠金额或最低消费
                                    setUsedView(this)
                                    return
                                }else{
                                    // Restores clickability that was cleared at the top of
                                    // convert, before the listener is attached.
                                    isClickable = true
                                    setOnClickListener(1000){
                                        // Passes the minimum first and the discount second, each
                                        // as "" when missing, matching the order documented on
                                        // setOnItemClickListener.
                                        val minimum = item.coupon.minimum ?: ""
                                        val coupon = item.coupon.coupon
                                        onItemClickListener(minimum,coupon?:"")
                                    }
                                }

                            }
                        }
                        //风格
                        findViewById<View>(R.id.v_header).setBackgroundResource(R.drawable.coupon_header_green)
                        findViewById<TextView>(R.id.tv_unit).setTextColor(
                            WidgetUtils.getColor(context, R.color.black32)
                        )
                        findViewById<TextView>(R.id.tv_coupon).setTextColor(
                            WidgetUtils.getColor(context, R.color.black32)
                        )
                        findViewById<TextView>(R.id.tv_coupon_name).setTextColor(
                            WidgetUtils.getColor(context, R.color.green)
                        )
                        findViewById<TextView>(R.id.tv_limit).setTextColor(
                            WidgetUtils.getColor(context, R.color.green)
                        )
                        findViewById<ImageView>(R.id.iv_arrow)
                            .setImageResource(R.drawable.arrow_down_green)
                        findViewById<View>(R.id.v_line_h_1).setBackgroundResource(R.color.green)
                        findViewById<View>(R.id.v_line_h_2)
                            .setBackgroundResource(R.drawable.shape_gap_green)
                        findViewById<View>(R.id.v_line_v).setBackgroundResource(R.color.green)
                        // Hides the expired badge that an expired row may have shown earlier in
                        // this recycled view.
                        findViewById<ImageView>(R.id.iv_coupon_timeout).gone()
                    }
                    DiscountContract.USED -> {
                        //已使用
                        setUsedView(this)
                    }
                    DiscountContract.OUTTIME -> {
                        //已过期
                        findViewById<View>(R.id.v_header).setBackgroundResource(R.drawable.coupon_header_gray)
                        findViewById<TextView>(R.id.tv_unit).setTextColor(
                            WidgetUtils.getColor(context, R.color.gray90)
                        )
                        findViewById<TextView>(R.id.tv_coupon).setTextColor(
                            WidgetUtils.getColor(context, R.color.gray90)
                        )
                        findViewById<TextView>(R.id.tv_coupon_name).setTextColor(
                            WidgetUtils.getColor(context, R.color.gray90)
                        )
                        findViewById<TextView>(R.id.tv_limit).setTextColor(
                            WidgetUtils.getColor(context, R.color.gray90)
                        )
                        findViewById<ImageView>(R.id.iv_arrow)
                            .setImageResource(R.drawable.arrow_down_gray90)
                        findViewById<View>(R.id.v_line_h_1)
                            .setBackgroundResource(R.color.gray90)
                        findViewById<View>(R.id.v_line_h_2)
                            .setBackgroundResource(R.drawable.shape_gap_gray90)
                        findViewById<View>(R.id.v_line_v).setBackgroundResource(R.color.gray90)
                        // The expired tab uses the same grey as used coupons, but is the only
                        // style that shows the expired badge.
                        findViewById<ImageView>(R.id.iv_coupon_timeout).show()
                    }
                }


            }
        }

        /**
         * Shared grey style for the used tab and for unused coupons that cannot be applied to the
         * current order. It hides the expired badge, so these rows differ from expired ones only
         * in that badge.
         */
        private fun setUsedView(itemView: View) {
            itemView.findViewById<View>(R.id.v_header)
                .setBackgroundResource(R.drawable.coupon_header_gray)
            itemView.findViewById<TextView>(R.id.tv_unit).setTextColor(
                WidgetUtils.getColor(itemView.context, R.color.gray90)
            )
            itemView.findViewById<TextView>(R.id.tv_coupon).setTextColor(
                WidgetUtils.getColor(itemView.context, R.color.gray90)
            )
            itemView.findViewById<TextView>(R.id.tv_coupon_name).setTextColor(
                WidgetUtils.getColor(itemView.context, R.color.gray90)
            )
            itemView.findViewById<TextView>(R.id.tv_limit).setTextColor(
                WidgetUtils.getColor(itemView.context, R.color.gray90)
            )
            itemView.findViewById<ImageView>(R.id.iv_arrow)
                .setImageResource(R.drawable.arrow_down_gray90)
            itemView.findViewById<View>(R.id.v_line_h_1)
                .setBackgroundResource(R.color.gray90)
            itemView.findViewById<View>(R.id.v_line_h_2)
                .setBackgroundResource(R.drawable.shape_gap_gray90)
            itemView.findViewById<View>(R.id.v_line_v).setBackgroundResource(R.color.gray90)
            itemView.findViewById<ImageView>(R.id.iv_coupon_timeout).gone()
        }

    }


}
