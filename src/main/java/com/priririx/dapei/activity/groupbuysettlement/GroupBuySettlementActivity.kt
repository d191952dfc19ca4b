/*
 * Runs a group-buy checkout screen as the view half of a presenter contract. The presenter from
 * obtainPresenter calls the override methods to fill in the address, contact, goods list, shipping
 * cost and totals, and it registers listeners for the address, remark and pay clicks. The chosen
 * payment method is held only in the selected state of two check icons, which whichPay reads back.
 * The private option builders turn the service window (startHour:startMinute to endHour:endMinute)
 * into parallel day, hour and minute lists for a three-level time picker, and they cache each
 * result in the currentOption fields.
 */
package com.priririx.dapei.activity.groupbuysettlement

import android.os.Bundle
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.priririx.common.constant.PaymentMethodEnum
import com.priririx.dapei.R
import com.priririx.dapei.bean.dto.CartGoodsDTO
import java.util.Calendar
import kotlinx.android.synthetic.main.activity_group_buy_settlement.*
import kotlinx.android.synthetic.main.layout_settlement_item.view.*
import tech.pririnor.common.base.BaseActivity
import tech.pririnor.common.extension.gone
import tech.pririnor.common.extension.load
import tech.pririnor.common.extension.setOnClickListener
import tech.pririnor.common.extension.show
import tech.pririnor.common.util.WidgetUtils

class GroupBuySettlementActivity : BaseActivity<GroupBuySettlementContract.Presenter>(),
    GroupBuySettlementContract.View {

    override fun obtainPresenter() = GroupBuySettlementPresenter(this)

    override fun setContentViewResId() = R.layout.activity_group_buy_settlement

    /**
     * The service window runs from startHour:startMinute to endHour:endMinute, which is 8:30 to
     * 22:00 by default. The builders read these values on every call, so a change takes effect on
     * the next build.
     */
    override var startHour: Int = 8
    override var endHour: Int = 22
    override var enableTomorrow: Boolean = true

    override var startMinute: Int = 30
    override var endMinute: Int = 0
    /**
     * These cache the last lists built by the three option builders. With the default window the
     * lists stay aligned by position, so day i pairs with hour list i, and option 3 at [i][j]
     * holds the minutes for hour [i][j].
     */
    private var currentOption1Items: List<String>? = null
    private var currentOption2Items: List<List<String>>? = null
    private var currentOption3Items: List<List<List<String>>>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initToolbar()
    }

    private fun initToolbar() {
        iv_back.setOnClickListener(1000) { finish() }
    }


    override fun setOnAddressClickListener(listener: () -> Unit) {
        v_address_click.setOnClickListener(1000) { listener() }
    }

    override fun showToCreateAddressView() {
        tv_address.setText(getString(R.string.pleaseInputAddress))
    }

    override fun setAddress(address: String) {
        tv_address.setText(address)
    }

    override fun setContact(contact: String) {
        tv_phone.setText(contact)
    }


    /**
     * The tomorrow label is added only when enableTomorrow is set, and getOption2Items and
     * getOption3Items add a third day entry under the same flag.
     */
    private fun getOption1Items(): List<String> {
        //时间的(选项参数)
        val option1Items = if (enableTomorrow) {
            listOf("立即送达", "今日", "明日")
        } else {
            listOf("立即送达", "今日")
        }
        currentOption1Items = option1Items
        return option1Items
    }

    private fun getOption2Items(): List<List<String>> {
        //时(选项参数)
        val option2Items = mutableListOf<List<String>>()
        //限制从当前时间的半个小时后才能开始选择时
        val today = Calendar.getInstance()
        // The immediate entry is the single hour of now plus 30 minutes, so 21:45 gives 22.
        today.add(Calendar.MINUTE, 30)

        val curHour = today.get(Calendar.HOUR_OF_DAY)

        //今日的
        option2Items.add(listOf(curHour.toString()))

        //确定最少也有一个小时的情况下
        val calendar = Calendar.getInstance()
        // Today's hours start from the hour of now plus one hour, raised to startHour if lower,
        // and run through endHour inclusive. For example, 14:20 gives 15 to 22, and 06:10 gives
        // base 7, so the list starts at 8.
        calendar.add(Calendar.HOUR_OF_DAY, 1)
        val hour = calendar.get(Calendar.HOUR_OF_DAY)
        val todayList = mutableListOf<String>()
        // If the base hour is past endHour (22:10 gives 23), today holds a single empty string.
        // getOption3Items mirrors this with its own empty entry, which keeps the columns aligned.
        if (hour > endHour) {
            //超过最大时间，只能改到明天
            todayList.add("")
        } else {
            ((if (hour > startHour) hour else startHour)..endHour).forEach { todayList.add(it.toString()) }
        }
        option2Items.add(todayList)

        // Tomorrow always offers the whole window from startHour to endHour.
        if (enableTomorrow) {
            //明日的
            val tomorrowList = mutableListOf<String>()
            (startHour..endHour).forEach { tomorrowList.add(it.toString()) }
            option2Items.add(tomorrowList)
        }
        currentOption2Items = option2Items
        return option2Items
    }

    /**
     * Builds "00" to "59", zero-padded. getOption3Items reuses this one instance for every full
     * hour.
     */
    private fun getFullMinuteList(): List<String> {
        val result = mutableListOf<String>()
        for (i in 0 until 60) {
            if (i < 10) {
                result.add("0$i")
            } else {
                result.add("$i")
            }
        }
        return result
    }

    private fun getOption3Items(): List<List<List<String>>> {
        //上午时(选项参数)
        val option3Items = mutableListOf<List<List<String>>>()
        // The immediate entry is the bare minute of now plus 30 minutes, with no zero padding.
        val todayCalendar = Calendar.getInstance()
        //限制从当前时间的半个小时后才能开始选择
        todayCalendar.add(Calendar.MINUTE, 30)
        //今日的
        option3Items.add(listOf(listOf(todayCalendar.get(Calendar.MINUTE).toString())))

        //确定最少也有一个小时的情况下
        val calendar = Calendar.getInstance()
        calendar.add(Calendar.HOUR_OF_DAY, 1)
        val hour = calendar.get(Calendar.HOUR_OF_DAY)
        val minute = calendar.get(Calendar.MINUTE)

        val todayList = mutableListOf<List<String>>()
        val fullMinuteList = getFullMinuteList()
        // If the base hour is at or before opening, today is laid out like tomorrow: startMinute
        // to 59 for startHour, full lists for the hours in between, and getMinuteList(endHour, 0)
        // last, which yields just "0" because 0 does not exceed endMinute.
        if (hour <= startHour) {
            todayList.add(getMinuteList(startHour, startMinute))
            //现在时间小于开始营业时间，分钟-开始营业时间的分钟--59
            if (startHour + 1 <= endHour - 1) (startHour + 1..endHour - 1).forEach {
                //[00, 01, 02, 03, 04, 05, 06, 07, 08, 09, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59]
                todayList.add(fullMinuteList)
            }
            //结束营业过-结束营业时刻的分钟 ...
            todayList.add(getMinuteList(endHour, 0))
        }

        // For example, at 14:20 the base is 15:20. This gives 20..59 for hour 15, six full lists
        // for 16 to 21 and ["0"] for 22, which is eight lists for the eight hours 15..22 in
        // getOption2Items.
        if (startHour + 1 <= endHour - 1 && hour in (startHour + 1)..(endHour - 1)) {
            //现在时间处于营业时间中，分钟->59
            todayList.add(getMinuteList(hour, minute))
            //现在时间处于营业时间中，分钟-[00, 01, 02, 03, 04,  05]...
            (hour + 1..endHour - 1).forEach {
                //[00, 01, 02, 03, 04, 05, 06, 07, 08, 09, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59]
                todayList.add(fullMinuteList)
            }
            //结束营业过-结束营业时刻的分钟 ...
            todayList.add(getMinuteList(endHour, 0))
        }

        //正好点了最后一个时间
        if (hour == endHour) todayList.add(getMinuteList(endHour, minute))

        //当前时间超过了最后一个点的时间
        if (hour > endHour) todayList.add(getMinuteList(hour, minute))

        // If the base lands on endHour, today's single list is getMinuteList(endHour, minute),
        // which is empty unless minute is at most endMinute. Past endHour it is [""].
        option3Items.add(todayList)
        // Tomorrow uses the same layout as the before-opening case.
        if (enableTomorrow) {
            //明日的
            val tomorrowList = mutableListOf<List<String>>()
            tomorrowList.add(getMinuteList(startHour, startMinute))
            if (startHour + 1 <= endHour - 1) (startHour + 1..endHour - 1).forEach {
                tomorrowList.add(fullMinuteList)
            }
            tomorrowList.add(getMinuteList(endHour, 0))
            option3Items.add(tomorrowList)
        }
        currentOption3Items = option3Items
        return option3Items
    }


    /**
     * Returns the minutes still selectable in one hour as unpadded numbers, choosing the range by
     * where the hour falls in the window.
     */
    private fun getMinuteList(hour: Int, minute: Int): List<String> {
        val minuteList = mutableListOf<String>()
        // Any hour before opening offers startMinute to 59.
        if (hour < startHour) {
            (startMinute until 60).forEach {
                minuteList.add(it.toString())
            }
        } else if (hour > endHour) {
            minuteList.add("")
        } else if (hour == startHour) {
            if (minute <= startMinute) {
                //正好选中开始时间的情况
                (startMinute until 60).forEach {
                    minuteList.add(it.toString())
                }
            } else if (minute > startMinute) {
                //当前时间大于开始营业的时间
                (minute..59).forEach {
                    minuteList.add(it.toString())
                }
            }
        } else if (startHour + 1 <= endHour - 1 && hour in (startHour + 1)..(endHour - 1)) {
            (minute..59).forEach {
                minuteList.add(it.toString())
            }
        } else if (hour == endHour) {
            if (minute <= endMinute) {
                (minute..endMinute).forEach {
                    minuteList.add(it.toString())
                }
            } else if (minute > endMinute) {
                //当前时间大于结束营业时间
            }
        }
        return minuteList
    }


    /**
     * 初始化支付方式
     */
    override fun initPayView() {
        //默认微信支付
        iv_wechat_check.setSelected(true)
        // WeChat starts selected. Each click area selects its own icon and clears the other, so
        // these handlers keep the two choices mutually exclusive.
        iv_ali_check.setSelected(false)

        //支付点击区域
        v_wechat_click.setOnClickListener(1000) {
            iv_wechat_check.setSelected(true)
            iv_ali_check.setSelected(false)
        }
        v_alipay_click.setOnClickListener(1000) {
            iv_wechat_check.setSelected(false)
            iv_ali_check.setSelected(true)
        }
    }

    /**
     * Falls back to WXPAY if neither icon is selected.
     */
    override val whichPay: PaymentMethodEnum get() {
        return if (iv_wechat_check.isSelected) {
            PaymentMethodEnum.WXPAY
        } else if (iv_ali_check.isSelected) {
            PaymentMethodEnum.ALIPAY
        } else {
            PaymentMethodEnum.WXPAY
        }
    }

    /**
     * 初始化选择购买商品列表view
     */
    override fun initSettlementGoodsView() {
        // setSettlementGoodsView casts this adapter back to ProductListAdapter, so this method
        // must run first or that cast fails.
        rcv_cart_list.apply {
            setHasFixedSize(true)
            layoutManager = LinearLayoutManager(this.context, LinearLayoutManager.VERTICAL, false)
            val myAdapter = ProductListAdapter()
            myAdapter.openLoadAnimation()
            adapter = myAdapter
            // Draws the shape_height_10 drawable between rows.
            val decoration = DividerItemDecoration(context, DividerItemDecoration.VERTICAL)
            decoration.setDrawable(
                WidgetUtils.getDrawable(context, R.drawable.shape_height_10)
            )
            addItemDecoration(decoration)
        }

    }

    /**
     * 设置购买商品列表数据
     * @param data 数据
     */
    override fun setSettlementGoodsView(data: List<CartGoodsDTO>) {
        (rcv_cart_list.adapter as ProductListAdapter).replaceData(data)
    }

    /**
     * 设置邮费价格
     * @param price
     */
    override fun setShippingCost(price: String) {
        // Adds the ￥ prefix here, so callers pass the bare amount.
        tv_deliver_price.setText("￥" + price)
    }

    /**
     * 设置小计
     * @param price
     */
    override fun setSubTotal(price: String) {
        // Subtotal and total show the same string.
        tv_subtotal.setText(price)
        tv_total_price.setText(price)
    }

    /**
     * 获取小计
     */
    override val subtotal: String get() {
        // Reads the displayed text instead of a stored value, so it returns whatever setSubTotal
        // last wrote, or the layout's initial text.
        return tv_subtotal.text.toString()
    }

    override fun setOnRemarkClickListener(listener: () -> Unit) {
        tv_remark.setOnClickListener(1000) { listener() }
    }

    override fun canGoPay() {
        setCanGoPay(true)
    }

    override fun cannotGoPay() {
        setCanGoPay(false)
    }

    /**
     * When disabled, the pay button stops being clickable and turns grey in both text and
     * background. When enabled, it shows white text on green.
     */
    private fun setCanGoPay(can: Boolean) {
        tv_to_pay.setClickable(can)
        tv_to_pay.setTextColor(WidgetUtils.getColor(this, if (can) R.color.white else R.color.grayC1))
        tv_to_pay.setBackgroundColor(WidgetUtils.getColor(this, if (can) R.color.green else R.color.grayE1))
    }

    override fun initGoPay(listener: () -> Unit) {
        tv_to_pay.setOnClickListener(1000) { listener() }
    }


    /**
     * Binds one CartGoodsDTO to each row of the settlement list.
     */
    class ProductListAdapter :
        BaseQuickAdapter<CartGoodsDTO, BaseViewHolder>(R.layout.layout_settlement_item) {
        override fun convert(helper: BaseViewHolder, item: CartGoodsDTO) {
            helper.itemView.apply {
                iv_settlement_item_img.load(item.image)
                tv_settlement_item_title.text = item.name
                tv_settlement_item_subtitle.text = item.unit
                // The ￥ prefix is added the same way as in setShippingCost.
                tv_settlement_item_price.text = "￥" + item.productPrice
                tv_settlement_item_num.text = item.num.toString()
                // The coupon label is shown only when isCanUseCoupon is set to something other
                // than 1. Null or 1 hides it.
                if (item.isCanUseCoupon != null && item.isCanUseCoupon != 1) {
                    tvIsCanUseCoupon.show()
                } else {
                    tvIsCanUseCoupon.gone()
                }
            }
        }
    }


}
