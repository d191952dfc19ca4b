/*
 * Shows the user's coupons in two tabs, available and unavailable, and lets them pick one or
 * choose to use none. It acts as the View of CouponSelectContract, and obtainPresenter creates a
 * CouponSelectPresenter that is given this activity. The init methods wire the tab bar, the
 * refresh layout and the RecyclerView. The listener setters send tab changes, paging, row clicks
 * and the no-coupon button back as callbacks. Data comes in through replaceCouponData,
 * addCouponData and setTabMsg. The adapter reads the selected tab each time it binds a row, so a
 * tab must already be selected before its data is shown.
 */
package com.priririx.dapei.activity.couponselect

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.priririx.dapei.R
import com.priririx.dapei.bean.dto.CouponItemDTO
import com.flyco.tablayout.listener.CustomTabEntity
import com.flyco.tablayout.listener.OnTabSelectListener
import java.math.BigDecimal
import kotlinx.android.synthetic.main.activity_coupon_select.*
import tech.pririnor.common.base.BaseActivity
import tech.pririnor.common.extension.gone
import tech.pririnor.common.extension.setOnClickListener
import tech.pririnor.common.extension.show
import tech.pririnor.common.util.WidgetUtils

/**
 * <pre>
 *     desc   : 优惠券选择页面
 * </pre>
 */
class CouponSelectActivity : BaseActivity<CouponSelectContract.Presenter>(), CouponSelectContract.View {
    /**
     * Index 0 is the available tab and index 1 the unavailable one. setTabMsg reuses these strings
     * as the base text when it appends counts.
     */
    private val tabTitle = arrayOf("可用", "不可用")
    /**
     * Wraps each title in a CustomTabEntity with icon ids of 0. The list keeps the order of
     * tabTitle, so a tab's position equals its title index.
     */
    private val tabDataList = ArrayList<CustomTabEntity>().apply {
        for (s in tabTitle) {
            add(object : CustomTabEntity {
                override fun getTabTitle(): String  = s
                override fun getTabSelectedIcon(): Int = 0
                override fun getTabUnselectedIcon(): Int = 0
            })
        }
    }
    private var deliverPhone : String = ""
    private var price : BigDecimal? = null

    override fun obtainPresenter(): CouponSelectContract.Presenter {
        return CouponSelectPresenter(this)
    }


    override fun setContentViewResId(): Int {
        return R.layout.activity_coupon_select
    }

    override fun initToolbar() {
        tv_toolbar_title.show()
        tv_toolbar_title.text = "优惠券"
    }

    /**
     * Only a fresh selection is passed on to the caller. Reselecting the current tab does nothing.
     */
    override fun initTabView(listener: (position: Int) -> Unit) {
        tab.setTabData(tabDataList)
        tab.setOnTabSelectListener(object : OnTabSelectListener{
            override fun onTabSelect(position: Int) {
                listener(position)
            }

            override fun onTabReselect(position: Int) {
            }

        })
    }

    /**
     * The adapter reads this on every bind. A row is styled by the tab showing at that moment, not
     * by the tab its data was loaded for.
     */
    override val currentSelectedTab: Int get() = tab.currentTab

    /**
     * Both refresh and load-more are enabled. The caller ends each load with finishRefresh or
     * finishLoadMore.
     */
    override fun initRefreshView() {
        layout_refresh.setEnableRefresh(true).setEnableLoadMore(true)
    }

    override fun setLoadMoreListener(listener: () -> Unit) {
        layout_refresh.setOnLoadMoreListener(listener)
    }

    override fun setRefreshListener(listener: () -> Unit) {
        layout_refresh.setOnRefreshListener(listener)
    }

    override fun finishLoadMore() {
        layout_refresh.finishLoadMore()
    }

    override fun finishRefresh() {
        layout_refresh.finishRefresh()
    }

    override fun initRcvView() {
        rcv.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        rcv.setHasFixedSize(true)
        // The Adapter is created only here. The later casts to Adapter need initRcvView to have
        // run first.
        rcv.adapter = Adapter().apply {
            openLoadAnimation()
        }
    }

    /**
     * Sends back the clicked coupon's minimum, amount and id, using "0", "0" and "" when a field
     * is null. A row triggers this only while its view is clickable, and convert makes it
     * clickable only on the available tab.
     */
    override fun setOnItemClickListener(listener: (amount: String, coupon: String, id: String) -> Unit) {
        (rcv.adapter as Adapter).setOnItemClickListener { adapter, view, position ->
            val couponItemDTO = adapter.data[position] as CouponItemDTO
            listener(couponItemDTO.coupon.minimum ?: "0", couponItemDTO.coupon.coupon ?: "0", couponItemDTO.id ?: "")
        }
    }

    override fun setDeliverPhone(phone: String) {
        this.deliverPhone = phone
    }

    override fun setPrice(price: String) {
        // BigDecimal throws NumberFormatException if the text is not a valid decimal number.
        this.price = BigDecimal(price)
    }

    /**
     * Needs at least two counts, in tab order. A count of 0 shows the bare title, while a count of
     * 3 on tab 0 shows "可用(3)".
     */
    override fun setTabMsg(numbers: Array<Int>) {
        for (i in 0 until 2) {
            if (numbers[i] == 0) {
                tab.getTitleView(i).text = tabTitle[i]
            }else {
                tab.getTitleView(i).text = "${tabTitle[i]}(${numbers[i]})"
            }
        }
    }

    /**
     * Swaps in the whole list. addCouponData below appends a page after the existing rows instead.
     */
    override fun replaceCouponData(dataList: List<CouponItemDTO>) {
        (rcv.adapter as Adapter).replaceData(dataList)
    }

    override fun addCouponData(dataList: List<CouponItemDTO>) {
        (rcv.adapter as Adapter).addData(dataList)
    }

    override fun setOnNotUseCouponClickListener(listener: () -> Unit) {
        tvNotUseCoupon.setOnClickListener(1000L) {
            listener()
        }
    }

    /**
     * 优惠券列表适配器
     */
    inner class  Adapter : BaseQuickAdapter<CouponItemDTO, BaseViewHolder>(R.layout.layout_coupon_item) {


        /**
         * Rows are recycled, so clickability is reset to false first. Without this, a view last
         * bound on the available tab would stay clickable when reused on the unavailable tab.
         */
        override fun convert(helper: BaseViewHolder, item: CouponItemDTO) {
            val itemView = helper.itemView
            if (itemView.isClickable) {
                itemView.isClickable = false
            }
            itemView.findViewById<TextView>(R.id.tv_coupon).text = item.coupon.coupon ?: ""
            itemView.findViewById<TextView>(R.id.tv_coupon_name).text = item.coupon.name ?: ""
            // A null minimum gives an empty threshold text. Otherwise the text is parsed as a
            // BigDecimal, and a non-numeric value throws.
            val minimum = item.coupon.minimum
            itemView.findViewById<TextView>(R.id.tv_des_simple).text =
                    if (minimum == null) {
                        ""
                    }else {
                        // Rounds to 2 places first. "50" becomes 50.00, which is above 0 and shows
                        // "满50元可用". "0.001" becomes 0.00, which fails this check and falls through
                        // to the next one.
                        if (BigDecimal(minimum).setScale(2, BigDecimal.ROUND_HALF_EVEN).toFloat() > 0f) {
                            // 当满减金额 > 0 的时候
                            "满${minimum}元可用"
                        }else {
                            // Here the value rounded to 2 places is 0 or less. "0" and "0.001"
                            // both round to 0 and show "满任意金额可用". "-1" rounds to -1 and leaves the
                            // text empty.
                            if (BigDecimal(minimum).setScale(0, BigDecimal.ROUND_HALF_EVEN).toInt() == 0) {
                                // 满减金额 = 0
                                "满任意金额可用"
                            }else {
                                ""
                            }
                        }
                    }
            // A null mobile falls back to "当前".
            itemView.findViewById<TextView>(R.id.tv_limit).text = "仅限${item.mobile ?: "当前"}用户使用"
            itemView.findViewById<TextView>(R.id.tv_timeout).text = "限${item.end}前使用"
            itemView.findViewById<TextView>(R.id.tv_des).text = item.coupon.des
            // Shows or hides the description and its divider together, based on whether the
            // description is currently visible.
            itemView.findViewById<ImageView>(R.id.iv_arrow).setOnClickListener(1000L) {
                if (itemView.findViewById<TextView>(R.id.tv_des).visibility ==  View.VISIBLE) {
                    itemView.findViewById<View>(R.id.v_line_h_2).gone()
                    itemView.findViewById<TextView>(R.id.tv_des).gone()
                }else {
                    itemView.findViewById<View>(R.id.v_line_h_2).show()
                    itemView.findViewById<TextView>(R.id.tv_des).show()
                }
            }
            // Only the available tab makes the row clickable again. Any tab value besides the two
            // constants leaves the colours from the row's earlier binding.
            when(currentSelectedTab) {
                // 0 代表可用，1 代表不可用
                CouponSelectContract.CAN -> {
                    if (!itemView.isClickable) {
                        itemView.isClickable = true
                    }
                    // 设置可用优惠券样式
                    setCanUseView(itemView)
                }
                CouponSelectContract.CANNOT -> {
                    // 设置不可用优惠券样式
                    setCannotUseView(itemView)
                }
            }
        }

        /**
         * 设置可用优惠券样式
         */
        private fun setCanUseView(itemView: View) {
            // Green scheme for usable coupons. It sets the same views that setCannotUseView sets,
            // so each bind fully overwrites a recycled row's earlier style.
            itemView.findViewById<View>(R.id.v_header).setBackgroundResource(R.drawable.coupon_header_green)
            itemView.findViewById<TextView>(R.id.tv_unit).setTextColor(WidgetUtils.getColor(itemView.context, R.color.black32))
            itemView.findViewById<TextView>(R.id.tv_coupon).setTextColor(WidgetUtils.getColor(itemView.context, R.color.black32))
            itemView.findViewById<TextView>(R.id.tv_coupon_name).setTextColor(WidgetUtils.getColor(itemView.context, R.color.green))
            itemView.findViewById<TextView>(R.id.tv_limit).setTextColor(WidgetUtils.getColor(itemView.context, R.color.green))
            itemView.findViewById<ImageView>(R.id.iv_arrow).setImageResource(R.drawable.arrow_down_green)
            itemView.findViewById<View>(R.id.v_line_h_1).setBackgroundResource(R.color.green)
            itemView.findViewById<View>(R.id.v_line_h_2).setBackgroundResource(R.drawable.shape_gap_green)
            itemView.findViewById<View>(R.id.v_line_v).setBackgroundResource(R.color.green)
            itemView.findViewById<ImageView>(R.id.iv_coupon_timeout).gone()

        }

        /**
         * 设置不可用优惠券样式
         */
        private fun setCannotUseView(itemView: View) {
            // Same views as setCanUseView, but every colour and drawable is the gray90 variant.
            // Both styles hide iv_coupon_timeout.
            itemView.findViewById<View>(R.id.v_header).setBackgroundResource(R.drawable.coupon_header_gray)
            itemView.findViewById<TextView>(R.id.tv_unit).setTextColor(WidgetUtils.getColor(itemView.context, R.color.gray90))
            itemView.findViewById<TextView>(R.id.tv_coupon).setTextColor(WidgetUtils.getColor(itemView.context, R.color.gray90))
            itemView.findViewById<TextView>(R.id.tv_coupon_name).setTextColor(WidgetUtils.getColor(itemView.context, R.color.gray90))
            itemView.findViewById<TextView>(R.id.tv_limit).setTextColor(WidgetUtils.getColor(itemView.context, R.color.gray90))
            itemView.findViewById<ImageView>(R.id.iv_arrow).setImageResource(R.drawable.arrow_down_gray90)
            itemView.findViewById<View>(R.id.v_line_h_1).setBackgroundResource(R.color.gray90)
            itemView.findViewById<View>(R.id.v_line_h_2).setBackgroundResource(R.drawable.shape_gap_gray90)
            itemView.findViewById<View>(R.id.v_line_v).setBackgroundResource(R.color.gray90)
            itemView.findViewById<ImageView>(R.id.iv_coupon_timeout).gone()
        }
    }
}
