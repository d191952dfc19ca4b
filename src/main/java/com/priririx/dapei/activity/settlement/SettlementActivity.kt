/*
 * Implements the view side of the settlement screen's contract. The presenter returned by
 * obtainPresenter pushes address, coupon, price, goods and remark state into labelled views
 * through the override methods, and registers lambdas that the click handlers call back. The
 * delivery-time picker is rebuilt in showDateSelectDialog from the current clock and the
 * startHour/startMinute/endHour/endMinute/enableTomorrow window, as three linked columns (day,
 * hour, minute). Those columns are cached so the select callback can map the picked positions back
 * to strings and then to a timestamp. The payment choice is held as the isSelected flag of four
 * check views, kept in arrays indexed by CheckView ordinal.
 */
package com.priririx.dapei.activity.settlement

import android.os.Build
import android.os.Bundle
import android.text.Html
import android.view.View
import android.widget.ImageView
import android.widget.Space
import android.widget.TextView

import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bigkoo.pickerview.builder.OptionsPickerBuilder
import com.bigkoo.pickerview.listener.OnOptionsSelectListener
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.priririx.common.constant.PaymentMethodEnum
import com.priririx.dapei.R
import com.priririx.dapei.bean.dto.CartGoodsDTO

import java.util.Calendar

import tech.pririnor.common.base.BaseActivity
import tech.pririnor.common.extension.gone
import tech.pririnor.common.extension.load
import tech.pririnor.common.extension.setOnClickListener
import tech.pririnor.common.extension.show
import tech.pririnor.common.util.BarUtils
import tech.pririnor.common.util.LogUtils
import tech.pririnor.common.util.WidgetUtils

class SettlementActivity: BaseActivity<SettlementContract.Presenter>(), SettlementContract.View {

    /**
     * The delivery window is read only when the picker lists are built, so a change made by the
     * presenter takes effect on the next showDateSelectDialog call. With the defaults the hour
     * column runs 8..22, and minutes start at 8:30 and end at 22:00.
     */
    override var startHour: Int = 8
    override var startMinute: Int = 30
    override var endHour: Int = 22
    override var endMinute: Int = 0
    override var enableTomorrow: Boolean = true
    /**
     * Caches of the three picker columns, written by the getOption*Items builders during
     * showDateSelectDialog and indexed [day][hour][minute] by the select callback; they are read
     * only inside that callback, which can fire only after the builders have run.
     */
    private lateinit var currentOption1Items: List<String>
    private lateinit var currentOption2Items: List<List<String>>
    private lateinit var currentOption3Items: List<List<List<String>>>

    /**
     * Element order must follow CheckView, because changeCheckView selects the view whose index
     * equals the constant's ordinal. The lazy lookup defers findViewById until first use, after
     * the layout is set.
     */
    private val checkViewArray by lazy {
        arrayOf(
                findViewById<View>(R.id.v_wechat_check),
                findViewById<View>(R.id.v_ali_check),
                findViewById<View>(R.id.v_bestpay_check),
                findViewById<View>(R.id.v_uupay)
        )
    }

    /**
     * Same order as checkViewArray, so in initPayView clickViewArray[i] selects checkViewArray[i].
     */
    private val clickViewArray by lazy {
        arrayOf(
                findViewById<View>(R.id.v_wechat_click),
                findViewById<View>(R.id.v_alipay_click),
                findViewById<View>(R.id.v_bestpay_click),
                findViewById<View>(R.id.v_uupay_click)
        )
    }

    /**
     * Ordinals are the shared index into both view arrays; reordering or inserting constants
     * changes which click view selects which check view.
     */
    enum class CheckView {
        WECHAT, ALIPAY, BESTPAY, UUPAY
    }

    override fun obtainPresenter(): SettlementContract.Presenter {
        return SettlementPresenter(this)
    }

    override fun setContentViewResId(): Int {
        return R.layout.activity_settlement
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initToolbar()
        BarUtils.setStatusBarCustom(findViewById<Space>(R.id.spaceStatus))
    }

    private fun initToolbar() {
        findViewById<ImageView>(R.id.iv_back).setOnClickListener(1000L) {
            finish()
        }
    }

    /**
     * The remark is parsed as HTML, using the compact mode flag on API 24 and later and the
     * single-argument form before it. Only isClickable is set here; the click handler itself comes
     * from setOnClickRemarkViewListener.
     */
    override fun showRemark(remark: String, clickable: Boolean) {
        findViewById<TextView>(R.id.tv_prompt).show()
        if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.N){
            findViewById<TextView>(R.id.tv_prompt).text = Html.fromHtml(remark, Html.FROM_HTML_MODE_COMPACT)
        } else {
            findViewById<TextView>(R.id.tv_prompt).text = Html.fromHtml(remark)
        }
        findViewById<TextView>(R.id.tv_prompt).isClickable = clickable
    }

    override fun hideRemark() {
        findViewById<TextView>(R.id.tv_prompt).gone()
    }

    override fun setOnClickRemarkViewListener(listener: () -> Unit) {
        findViewById<TextView>(R.id.tv_prompt).setOnClickListener {
            listener.invoke()
        }
    }

    override fun setOnAddressClickListener(listener: () -> Unit) {
        findViewById<View>(R.id.v_address_click).setOnClickListener(1000L) {
            listener.invoke()
        }
    }

    /**
     * Shown when no address exists yet; the same label later receives the real address through
     * setAddress.
     */
    override fun showToCreateAddressView() {
        findViewById<TextView>(R.id.tv_address).text = getString(R.string.pleaseInputAddress)
    }

    override fun setAddress(address: String) {
        findViewById<TextView>(R.id.tv_address).text = address
    }

    override fun setContact(contact: String) {
        findViewById<TextView>(R.id.tv_phone).text = contact
    }

    override fun setOnDeliverTimeClickListener(listener: () -> Unit) {
        findViewById<View>(R.id.v_click_delivered_time).setOnClickListener(1000L) {
            listener.invoke()
        }
    }

    override fun setUUPayDescription(description: String) {
        findViewById<TextView>(R.id.tv_uupay).show()
        findViewById<TextView>(R.id.tv_uupay).text = description
    }

    override fun setBestpayDescription(description: String) {
        findViewById<TextView>(R.id.tv_bestpay).show()
        findViewById<TextView>(R.id.tv_bestpay).text = description
    }

    /**
     * Positions matter: the select callback treats 0 as immediate delivery, 1 as today and 2 as
     * tomorrow, and the third entry exists only when enableTomorrow is true.
     */
    private fun getOption1Items(): List<String> {
        currentOption1Items = if(enableTomorrow) {
            listOf("立即送达", "今日", "明日")
        } else {
            listOf("立即送达", "今日")
        }
        return currentOption1Items
    }

    /**
     * Builds one hour list per day entry, aligned with getOption1Items. Immediate holds only the
     * hour of now plus 30 minutes, e.g. at 21:45 it is "22". Today runs from the next hour, raised
     * to startHour, through endHour inclusive: with the defaults that is 15..22 at 14:10 and 8..22
     * at 06:05. Tomorrow is startHour..endHour, which gives 15 entries with the defaults.
     */
    private fun getOption2Items(): List<List<String>> {
        val list = ArrayList<List<String>>()

        // 立即送达
        list.add(listOf((Calendar.getInstance().apply { add(Calendar.MINUTE, 30) }.get(Calendar.HOUR_OF_DAY)).toString()))

        // 今日
        val todayList = ArrayList<String>()
        // Counted on past 23 (24 at 23:xx), so the next day's hours are not taken for today's.
        var todayOption: Int = Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + 1
        if(todayOption <= endHour) {
            todayOption = if(todayOption <= startHour) startHour else todayOption
            while (todayOption <= endHour) {
                todayList.add(todayOption++.toString())
            }
        } else {
            // Once the next hour is past endHour, the list holds a single "" so the column is not
            // empty; the select callback turns an empty hour into the next-day message and 0L.
            todayList.add("")
        }
        list.add(todayList)

        // 明日
        if(enableTomorrow) {
            val tomorrowList = ArrayList<String>()
            var tomorrowOption = startHour
            while (tomorrowOption <= endHour) {
                tomorrowList.add(tomorrowOption++.toString())
            }
            list.add(tomorrowList)
        }

        // Cached so the select callback reads the same strings the picker showed, even if the
        // clock moves on while the dialog is open.
        currentOption2Items = list
        return list
    }

    /**
     * Zero-padded "00".."59", 60 entries, shared by every hour strictly inside the window; the
     * boundary hours use getMinuteList, whose entries are unpadded, and the callback's toInt
     * accepts both forms.
     */
    private fun getFullMinuteList(): List<String> {
        val list = ArrayList<String>()
        for(i in 0 until 60) {
            if(i < 10) list.add("0$i") else list.add(i.toString())
        }
        return list
    }

    /**
     * Builds the minute lists so each [day][hour] slot lines up with the hour list from
     * getOption2Items. Immediate holds only the minute of now plus 30. Today's case is chosen by
     * todayOption, the next hour. Example at 14:10 with the defaults: todayOption is 15, so the
     * middle branch adds 10..59 for hour 15, full lists for 16..21 and ["0"] for 22, giving eight
     * entries that match hours 15..22.
     */
    private fun getOption3Items(): List<List<List<String>>> {
        val list = ArrayList<List<List<String>>>()

        // 立即送达
        val immediateList = listOf((Calendar.getInstance().apply { add(Calendar.MINUTE, 30) }.get(Calendar.MINUTE)).toString())
        list.add(listOf(immediateList))

        // 今日
        val todayList = ArrayList<List<String>>()
        val todayCalendar = Calendar.getInstance()
        var todayOption: Int = todayCalendar.get(Calendar.HOUR_OF_DAY) + 1
        var todayOptionMinute = todayCalendar.get(Calendar.MINUTE)
        val fullMinuteList = getFullMinuteList()
        // Before the window opens, e.g. at 06:20 (todayOption 7): 30..59 for hour 8, full lists
        // for 9..21, then ["0"] for 22, giving fifteen entries that match hours 8..22.
        if(todayOption <= startHour) {
            // 获取头下标对应的分钟数
            todayList.add(getMinuteList(startHour, startMinute))

            // 中间下标的分钟数
            var startIndex = startHour+1
            while (startIndex <= endHour-1) {
                todayList.add(fullMinuteList)
                startIndex++
            }

            // 获取尾下标对应的分钟数
            todayList.add(getMinuteList(endHour, 0))
        }
        // Applies only when the window spans at least three hours, so that a middle hour exists;
        // the first entry starts at the current minute.
        if(startHour+1 <= endHour-1 && todayOption in (startHour + 1)..(endHour - 1)) {
            // 获取头下标对应的分钟数
            todayList.add(getMinuteList(todayOption, todayOptionMinute))

            // 中间下标的分钟数
            var startIndex = todayOption+1
            while (startIndex <= endHour-1) {
                todayList.add(fullMinuteList)
                startIndex++
            }

            // 获取尾下标对应的分钟数
            todayList.add(getMinuteList(endHour, 0))
        }
        // E.g. at 21:40 the hour column is ["22"], and getMinuteList(22, 40) gives [""] because 40
        // is past endMinute 0, which the callback reads as no slot left today.
        if(todayOption == endHour) {
            // 获取头下标对应的分钟数
            todayList.add(getMinuteList(endHour, todayOptionMinute))
        }
        // E.g. at 22:15 todayOption is 23, and getMinuteList returns [""] for an hour past
        // endHour, matching the [""] hour list.
        if(todayOption > endHour) {
            // 获取头下标对应的分钟数
            todayList.add(getMinuteList(todayOption, todayOptionMinute))
        }

        list.add(todayList)

        // 明日
        if(enableTomorrow) {
            // Same shape as today's before-window case: startHour from startMinute, full lists for
            // the middle hours, and endHour up to endMinute.
            val tomorrowList = ArrayList<List<String>>()

            // 获取头下标对应的分钟数
            tomorrowList.add(getMinuteList(startHour, startMinute))

            // 中间下标的分钟数
            var startIndex = startHour+1
            while (startIndex <= endHour-1) {
                tomorrowList.add(fullMinuteList)
                startIndex++
            }

            // 获取尾下标对应的分钟数
            tomorrowList.add(getMinuteList(endHour, 0))

            list.add(tomorrowList)
        }

        currentOption3Items = list
        return list
    }

    /**
     * This builds the minute choices for one hour. Before startHour the list starts at
     * startMinute. At startHour it starts at the later of minute and startMinute. Between the
     * bounds it starts at minute. At endHour it runs from minute to endMinute inclusive, and it is
     * [""] when minute is already past endMinute, as it is past endHour.
     */
    private fun getMinuteList(hour: Int, minute: Int): List<String> {
        val list = ArrayList<String>()
        if(hour < startHour) {
            var minuteIt = startMinute
            while (minuteIt < 60) {
                list.add(minuteIt++.toString())
            }
        } else if(hour > endHour) {
            list.add("")
        } else if(hour == startHour) {
            when {
                minute <= startMinute -> {
                    var minuteIt = startMinute
                    while (minuteIt < 60) {
                        list.add(minuteIt++.toString())
                    }
                }
                minute > startMinute -> {
                    var minuteIt = minute
                    while (minuteIt < 60) {
                        list.add(minuteIt++.toString())
                    }
                }
            }
        } else if(hour in (startHour+1)..(endHour-1)) {
            var minuteIt = minute
            while (minuteIt < 60) {
                list.add(minuteIt++.toString())
            }
        } else if(hour == endHour) {
            // With the defaults getMinuteList(22, 0) gives ["0"], so 22:00 is the last slot; any
            // minute above 0 gives [""].
            if(minute <= endMinute) {
                var minuteIt = minute
                while (minuteIt <= endMinute) {
                    list.add(minuteIt++.toString())
                }
            } else {
                // 时间已过: the select callback takes the "" as no slot left today
                list.add("")
            }
        }
        return list
    }

    /**
     * The picker and its three lists are rebuilt on every call, so the options reflect the time
     * the dialog opens. The callback receives column positions, maps them through the cached
     * lists, updates the label via setDeliverTime, and passes the listener either a timestamp in
     * milliseconds or 0L when no specific time applies.
     */
    override fun showDateSelectDialog(listener: (Long) -> Unit) {
        val pvOptions = OptionsPickerBuilder(this, OnOptionsSelectListener { options1, options2, options3, _ ->
            // 返回的分别是三个级别的选中位置
            LogUtils.logi("options1: $options1, options2: $options2, options3: $options3")
            when(options1) {
                0 -> {
                    val calendar = Calendar.getInstance().apply {
                        set(Calendar.HOUR_OF_DAY, endHour)
                        set(Calendar.MINUTE, endMinute)
                    }
                    // Compares now with today at endHour:endMinute; past it, immediate delivery is
                    // described as next-day delivery. In both cases the listener gets 0L.
                    if(System.currentTimeMillis() > calendar.timeInMillis) {
                        setDeliverTime("立即付款，明日第一时间送达")
                    } else {
                        setDeliverTime(getString(R.string.deliverTimePrompt))
                    }
                    listener.invoke(0L)
                }
                1 -> {
                    // 今日
                    val hourTime = currentOption2Items[options1][options2]
                    // An empty hour or minute is the placeholder for no slot left today, and is
                    // handled like immediate delivery after closing.
                    if(hourTime.isEmpty()) {
                        setDeliverTime("立即付款，明日第一时间送达")
                        listener.invoke(0L)
                    } else {
                        val minuteTime = currentOption3Items[options1][options2][options3]
                        if (minuteTime.isEmpty()) {
                            setDeliverTime("立即付款，明日第一时间送达")
                            listener.invoke(0L)
                        } else {
                            val hour = hourTime.toInt()
                            val minute = minuteTime.toInt()
                            // Only hour and minute are set, so chosenTime keeps today's date and
                            // the current seconds and milliseconds.
                            val calendar = Calendar.getInstance().apply {
                                set(Calendar.HOUR_OF_DAY, hour)
                                set(Calendar.MINUTE, minute)
                            }
                            val chosenTime = calendar.timeInMillis
                            // The label shows a half-hour range ending at the chosen time, and
                            // subtracting on the Calendar borrows across the hour. For example,
                            // 15:10 gives "(14:40 - 15:10)" and 8:30 gives "(8:00 - 8:30)", with
                            // the start minute padded to two digits.
                            calendar.add(Calendar.MINUTE, -30)
                            val startMinute = calendar.get(Calendar.MINUTE)
                            val startMinuteTime = if (startMinute < 10) "0$startMinute" else startMinute.toString()
                            val endMinuteTime = if (minute < 10) "0$minute" else minute.toString()

                            setDeliverTime("今日 (${calendar.get(Calendar.HOUR_OF_DAY)}:$startMinuteTime - $hourTime:$endMinuteTime) 送达")
                            listener.invoke(chosenTime)
                        }
                    }
                }
                2 -> {
                    // 明日
                    val hourTime = currentOption2Items[options1][options2]
                    val minuteTime = currentOption3Items[options1][options2][options3]
                    val hour = hourTime.toInt()
                    val minute = minuteTime.toInt()
                    val calendar = Calendar.getInstance().apply {
                        // Adding a day before setting hour and minute lets Calendar roll over
                        // month and year ends.
                        add(Calendar.DAY_OF_YEAR, 1)
                        set(Calendar.HOUR_OF_DAY, hour)
                        set(Calendar.MINUTE, minute)
                    }
                    val chosenTime = calendar.timeInMillis
                    calendar.add(Calendar.MINUTE, -30)
                    val startMinute = calendar.get(Calendar.MINUTE)
                    val startMinuteTime = if(startMinute < 10) "0$startMinute" else startMinute.toString()
                    val endMinuteTime = if(minute < 10) "0$minute" else minute.toString()
                    setDeliverTime("明日 (${calendar.get(Calendar.HOUR_OF_DAY)}:$startMinuteTime - $hourTime:$endMinuteTime) 送达")
                    listener.invoke(chosenTime)
                }
            }
        })
                .setLabels("", "时", "分")
                .isCenterLabel(true)
                .setCyclic(false, false, false)
                .build<Any>().apply {
                    // The three builders run here, filling the caches before the picker can report
                    // a selection.
                    setPicker(getOption1Items(), getOption2Items(), getOption3Items())
                }
        pvOptions.show()
    }

    override fun setDeliverTime(time: String) {
        findViewById<TextView>(R.id.tv_delivered_time).text = time
    }

    override fun initCouponView(listener: () -> Unit) {
        findViewById<View>(R.id.v_click_coupon).setOnClickListener(1000L) {
            listener.invoke()
        }
    }

    /**
     * The empty and no-address states use grey text on white, while the count and applied-coupon
     * states use white text on the orange rounded shape.
     */
    override fun showNotHaveCouponView() {
        findViewById<TextView>(R.id.tv_coupon).apply {
            setBackgroundResource(R.color.white)
            setTextColor(WidgetUtils.getColor(context, R.color.grayC1))
            text = "没有可用的红包"
        }
    }

    override fun hideCouponView() {
        findViewById<TextView>(R.id.tv_coupon).gone()
    }

    override fun showCouponView() {
        findViewById<TextView>(R.id.tv_coupon).show()
    }

    override fun showHaveCouponView(num: Int) {
        findViewById<TextView>(R.id.tv_coupon).apply {
            setBackgroundResource(R.drawable.shape_corners_25_orange)
            setTextColor(WidgetUtils.getColor(context, R.color.white))
            text = "${num}个红包可用"
        }
    }

    /**
     * An empty min means the coupon has no threshold, so the text shows the any-amount form.
     */
    override fun setUseCouponView(min: String, coupon: String) {
        findViewById<TextView>(R.id.tv_coupon).apply {
            setBackgroundResource(R.drawable.shape_corners_25_orange)
            setTextColor(WidgetUtils.getColor(context, R.color.white))
            text = if(min.isNotEmpty()) "满${min}元减${coupon}元" else "满任意金额减${coupon}元"
        }
    }

    override fun setCouponViewPromptSelectAddress() {
        findViewById<TextView>(R.id.tv_coupon).apply {
            setBackgroundResource(R.color.white)
            setTextColor(WidgetUtils.getColor(context, R.color.grayC1))
            text = "请选择收货地址"
        }
    }

    /**
     * Leaves exactly one of the four check views selected; the previous choice is cleared in the
     * same pass.
     */
    private fun changeCheckView(checkView: CheckView) {
        checkViewArray.forEachIndexed { index, view ->
            view.isSelected = checkView.ordinal == index
        }
    }

    /**
     * WeChat starts selected. Each listener captures its own constant, so a click selects the
     * matching check view.
     */
    override fun initPayView() {
        changeCheckView(CheckView.WECHAT)
        CheckView.values().forEach { checkView ->
            clickViewArray[checkView.ordinal].setOnClickListener(1000L) {
                changeCheckView(checkView)
            }
        }
    }

    /**
     * Reads the selection from the iv_ image views in a fixed order, WeChat first; the first
     * selected one wins, and WXPAY is returned when none is selected.
     */
    override fun getWhichPay(): PaymentMethodEnum {
        return when {
            findViewById<ImageView>(R.id.iv_wechat_check).isSelected -> PaymentMethodEnum.WXPAY
            findViewById<ImageView>(R.id.iv_ali_check).isSelected -> PaymentMethodEnum.ALIPAY
            findViewById<ImageView>(R.id.iv_bestpay_check).isSelected -> PaymentMethodEnum.BESTPAY
            findViewById<ImageView>(R.id.iv_uupay_check).isSelected -> PaymentMethodEnum.UUPAY
            else -> PaymentMethodEnum.WXPAY
        }
    }

    /**
     * Must run before setSettlementGoodsView, which casts the adapter to ProductListAdapter and
     * throws if no adapter is set. Nested scrolling is disabled, and items are separated by the
     * shape_height_10 drawable.
     */
    override fun initSettlementGoodsView() {
        findViewById<RecyclerView>(R.id.rcv_cart_list).apply {
            setHasFixedSize(true)
            isNestedScrollingEnabled = false
            isFocusable = false
            layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
            val adapter = ProductListAdapter()
            adapter.openLoadAnimation()
            setAdapter(adapter)
            val divider = DividerItemDecoration(context, RecyclerView.VERTICAL).apply {
                setDrawable(WidgetUtils.getDrawable(context, R.drawable.shape_height_10))
            }
            addItemDecoration(divider)
        }
    }

    override fun setSettlementGoodsView(data: List<CartGoodsDTO>) {
        (findViewById<RecyclerView>(R.id.rcv_cart_list).adapter as ProductListAdapter).replaceData(data)
    }

    override fun setShippingCost(price: String) {
        findViewById<TextView>(R.id.tv_deliver_price).text = "￥${price}"
    }

    override fun showUseCouponView() {
        findViewById<ImageView>(R.id.iv_coupon_icon).show()
        findViewById<TextView>(R.id.tv_prompt_coupon_price).show()
        findViewById<TextView>(R.id.tv_coupon_price).show()
    }

    override fun hideUseCouponView() {
        findViewById<ImageView>(R.id.iv_coupon_icon).gone()
        findViewById<TextView>(R.id.tv_prompt_coupon_price).gone()
        findViewById<TextView>(R.id.tv_coupon_price).gone()
    }

    /**
     * A blank price still shows a zero discount, and the coupon row is made visible because a
     * value is now shown.
     */
    override fun setUseCoupon(price: String) {
        findViewById<TextView>(R.id.tv_coupon_price).text = if(price.isNotBlank()) "-￥${price}" else "-￥0.00"
        showUseCouponView()
    }

    override fun setSubTotal(price: String) {
        findViewById<TextView>(R.id.tv_subtotal).text = price
    }

    /**
     * Read back from the label, so it returns whatever setSubTotal last wrote, or the layout's
     * initial text before any call.
     */
    override val subtotal: String get() {
        return findViewById<TextView>(R.id.tv_subtotal).text.toString()
    }

    override fun setAmount(price: String) {
        findViewById<TextView>(R.id.tv_total_price).text = price
    }

    override fun setOnRemarkClickListener(listener: () -> Unit) {
        findViewById<TextView>(R.id.tv_remark).setOnClickListener(1000L) {
            listener.invoke()
        }
    }

    override fun canGoPay() {
        setCanGoPay(true)
    }

    override fun cannotGoPay() {
        setCanGoPay(false)
    }

    /**
     * Disabling clears isClickable and greys the button; enabling restores white text on green.
     */
    private fun setCanGoPay(can: Boolean) {
        findViewById<TextView>(R.id.tv_to_pay).apply {
            isClickable = can
            setTextColor(WidgetUtils.getColor(this@SettlementActivity,  if(can) R.color.white else R.color.grayC1))
            setBackgroundColor(WidgetUtils.getColor(this@SettlementActivity,  if(can) R.color.green else R.color.grayE1))
        }
    }

    override fun initGoPay(listener: () -> Unit) {
        findViewById<TextView>(R.id.tv_to_pay).setOnClickListener(1000L) {
            listener.invoke()
        }
    }

    override fun setCanUseCouponPrice(price: String) {
        findViewById<TextView>(R.id.tv_coupon_subtotal).text = price
    }

    /**
     * Binds one cart item per row of layout_settlement_item.
     */
    class ProductListAdapter: BaseQuickAdapter<CartGoodsDTO, BaseViewHolder>(R.layout.layout_settlement_item) {
        override fun convert(helper: BaseViewHolder, item: CartGoodsDTO) {
            helper.itemView.let {
                it.findViewById<ImageView>(R.id.iv_settlement_item_img).load(item.image)
                it.findViewById<TextView>(R.id.tv_settlement_item_title).text = item.name
                it.findViewById<TextView>(R.id.tv_settlement_item_subtitle).text = item.unit
                it.findViewById<TextView>(R.id.tv_settlement_item_price).text = "￥${item.productPrice}"
                it.findViewById<TextView>(R.id.tv_settlement_item_num).text = item.num.toString()
                // The coupon tag is hidden when isCanUseCoupon is null or 1, and shown for any
                // other value.
                if(item.isCanUseCoupon == null || item.isCanUseCoupon == 1) {
                    it.findViewById<TextView>(R.id.tvIsCanUseCoupon).gone()
                } else {
                    it.findViewById<TextView>(R.id.tvIsCanUseCoupon).show()
                }
            }
        }
    }
}
