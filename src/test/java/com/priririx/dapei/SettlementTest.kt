/*
 * Robolectric tests of checkout. They cover the settlement screen's prices, remark, address,
 * delivery time and coupon, and paying through the pay-way screen and the WeChat entry screen.
 * CartFlow sets up and tears down each test. Most tests reach the screen through settle, which
 * logs in with an address, writes lines into the server's cart and taps checkout on the cart tab.
 * Screens opened for a result are played through roundTrip, which feeds their result back to the
 * caller. The outcome of a payment is checked in the server's order lists through CartFlow.api.
 * The view search helpers at the end find pickers and texts inside dialogs.
 */
package com.priririx.dapei

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.NumberPicker
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.priririx.dapei.activity.address.AddressListModel
import com.priririx.dapei.activity.addressedit.AddressEditActivity
import com.priririx.dapei.activity.addressedit.AddressEditModel
import com.priririx.dapei.activity.couponselect.CouponSelectActivity
import com.priririx.dapei.activity.order.detail.OrderDetailsActivity
import com.priririx.dapei.activity.remark.RemarkActivity
import com.priririx.dapei.activity.selectpayway.SelectPayWayActivity
import com.priririx.dapei.activity.settlement.SettlementActivity
import com.priririx.dapei.bean.dto.AddressDto
import com.priririx.dapei.common.UserModel
import com.priririx.dapei.wxapi.WXPayEntryActivity
import com.tencent.mm.opensdk.channel.MMessageActV2
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelpay.PayResp
import com.unionpay.uppay.PayActivity
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.SimpleTimeZone
import java.util.TimeZone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * The 4000dp-tall screen lets the RecyclerViews lay out all their rows at once, so every line's
 * texts can be read from the views.
 */
@RunWith(AppTestRunner::class)
@Config(qualifiers = "w400dp-h4000dp")
class SettlementTest {

    @Before
    fun setUp() = CartFlow.setUp()

    @After
    fun tearDown() = CartFlow.tearDown()

    /** Apples x4 (9.90, red packets apply), one newcomer egg (1.00, they don't), milk left unticked. */
    private val lines = """{"items":[{"productId":"101","num":4,"active":1},{"productId":"116","num":1,"active":1},
        {"productId":"117","num":1,"active":0}]}"""

    /** From the cart tab to the settlement screen, with [lines] in the server's cart. */
    private fun settle(phone: String): SettlementActivity {
        // logInWithAddress gives the account an address, so the screen opens with a receiver and
        // pay enabled.
        CartFlow.logInWithAddress(phone)
        // The server cart is replaced wholesale by lines before the cart tab is opened.
        CartFlow.api("api/app/cart/cartUpdateAll", lines)
        val (ctl, cart) = CartFlow.openCart()
        // tv_check is the cart's checkout button; the settlement screen is built from the intent
        // it started.
        cart.requireView().findViewById<View>(R.id.tv_check).performClick()
        val st = Robolectric.buildActivity(SettlementActivity::class.java, CartFlow.nextStarted(ctl.get())).setup().get()
        // The screen counts as ready once the total is no longer 0.00 and the receiver line is
        // filled in.
        waitFor { st.text(R.id.tv_total_price) != "0.00" && st.text(R.id.tv_phone).isNotEmpty() }
        return st
    }

    /**
     * Selects the payment row with the id way, then taps pay.
     */
    private fun Activity.pay(way: Int) {
        findViewById<View>(way).performClick()
        findViewById<View>(R.id.tv_to_pay).performClick()
    }

    /** Opens the activity the screen started for a result, lets [act] work in it, and hands its result back. */
    private fun <T : Activity> Activity.roundTrip(kind: Class<T>, act: (T) -> Unit) {
        // Fails unless the next activity started for a result is of kind, and fails again if that
        // activity has not finished after act. Its result code and intent are then handed back
        // with the original request intent, and CartFlow.idle runs.
        val started = shadowOf(this).nextStartedActivityForResult
        assertEquals(kind.name, started.intent.component!!.className)
        val other = Robolectric.buildActivity(kind, started.intent).setup().get()
        act(other)
        assertTrue(other.isFinishing)
        shadowOf(this).receiveResult(started.intent, shadowOf(other).resultCode, shadowOf(other).resultIntent)
        CartFlow.idle()
    }

    /**
     * The first order of page 1 in the status 0 list; the tests read it as the order just placed.
     */
    private fun latestOrder() = CartFlow.api("customer/order/index", """{"order_status":0,"page":1}""")
        .getAsJsonArray("list")[0].asJsonObject

    private fun order(no: String) = CartFlow.api("customer/order/info", """{"order_id":"$no"}""")

    @Test
    fun settlementPricesTickedLinesAndSubmittingGoesToPayAndDetails() {
        val st = settle("13800080201")
        // Four apples at 9.90 plus one egg at 1.00 give 40.60. Only the apples, 39.60, count
        // toward the red packet, which meets its 30.00 threshold and takes 5.00 off. That cancels
        // the 5.00 delivery fee, so the total is 40.60 again.
        assertEquals("40.60", st.text(R.id.tv_subtotal))
        assertEquals("￥5.00", st.text(R.id.tv_deliver_price))
        assertEquals("39.60", st.text(R.id.tv_coupon_subtotal))
        assertEquals("满30.00元减5.00元", st.text(R.id.tv_coupon))
        assertEquals("-￥5.00", st.text(R.id.tv_coupon_price))
        assertEquals("40.60", st.text(R.id.tv_total_price))
        assertEquals("李四(女士)13800080201", st.text(R.id.tv_phone))
        val shown = st.findViewById<RecyclerView>(R.id.rcv_cart_list).allTexts()
        // The unticked milk does not appear on the screen.
        assertTrue(shown.containsAll(listOf("红富士苹果", "新人专享土鸡蛋")) && !shown.contains("鲜牛奶"))

        st.findViewById<View>(R.id.tv_remark).performClick()
        // The remark is typed and submitted in RemarkActivity and reaches the settlement through
        // its result.
        st.roundTrip(RemarkActivity::class.java) {
            it.findViewById<EditText>(R.id.et_remark).setText("放门口，谢谢")
            it.findViewById<View>(R.id.tv_submit).performClick()
        }
        // Old toasts and the last recorded Alipay call are cleared, so the waits below only match
        // this payment.
        ShadowToast.reset()
        CartFlow.forgetLastAlipayCall()
        st.pay(R.id.v_alipay_click)
        waitFor { ShadowToast.getTextOfLatestToast() == "支付失败" } // Alipay answers: nothing paid here
        // A failed payment still leaves an order: the settlement starts its details and finishes
        // itself.
        val details = CartFlow.nextStarted(st, OrderDetailsActivity::class.java)
        assertTrue(st.isFinishing)

        val page = Robolectric.buildActivity(OrderDetailsActivity::class.java, details).setup().get()
        waitFor { page.window.decorView.allTexts().contains("待付款") }
        // The details show the unpaid status, the total, the remark and the payment method chosen.
        assertTrue(page.window.decorView.allTexts().containsAll(listOf("40.60", "放门口，谢谢", "支付宝")))
        val goods = CartFlow.serverCart().getAsJsonArray("goods")
        // Product 117 is the milk that was left unticked.
        assertEquals(listOf("117"), goods.map { it.asJsonObject.get("productId").asString }) // the bought lines left the cart
        val used = CartFlow.api("customer/coupon/index", """{"coupon_status":2}""").getAsJsonArray("coupon_list")
        // The 5.00 red packet now appears in the coupon list of status 2.
        assertEquals(listOf("5.00"), used.map { it.asJsonObject.getAsJsonObject("coupon").get("coupon_money").asString })
    }

    @Test
    fun remarkCountsItsLettersUpToTheLimit() {
        val st = settle("13800080202")
        st.findViewById<View>(R.id.tv_remark).performClick()
        st.roundTrip(RemarkActivity::class.java) {
            // The counter shows the length out of 50; typing 60 characters keeps only the first
            // 50.
            assertEquals("0/50", it.text(R.id.tv_count))
            it.findViewById<EditText>(R.id.et_remark).setText("送")
            assertEquals("1/50", it.text(R.id.tv_count))
            it.findViewById<EditText>(R.id.et_remark).setText("请".repeat(60))
            assertEquals("50/50", it.text(R.id.tv_count))
            it.findViewById<View>(R.id.tv_submit).performClick()
        }
        // Before reopening, a little over a second passes both on the scheduler and on the wall
        // clock.
        CartFlow.idle(1100); Thread.sleep(1100)
        st.findViewById<View>(R.id.tv_remark).performClick() // opens again with what was written
        st.roundTrip(RemarkActivity::class.java) {
            assertEquals("请".repeat(50), it.findViewById<EditText>(R.id.et_remark).text.toString())
            it.findViewById<View>(R.id.tv_submit).performClick()
        }
    }

    @Test
    fun withoutAnAddressTheScreenLeadsToAddingOne() {
        logIn("13800080203")
        CartFlow.api("api/app/cart/cartUpdateAll", lines)
        // the cart sends no one here without an address, so the screen is opened as the cart opens it
        val st = Robolectric.buildActivity(SettlementActivity::class.java).setup().get()
        // With no address, the address line prompts for one and the pay button cannot be clicked,
        // while the prices still load.
        waitFor { st.text(R.id.tv_subtotal) == "40.60" }
        assertEquals("请选择收货地址", st.text(R.id.tv_address))
        assertFalse(st.findViewById<View>(R.id.tv_to_pay).isClickable)

        st.findViewById<View>(R.id.v_address_click).performClick()
        var started: org.robolectric.shadows.ShadowActivity.IntentForResult? = null
        // The address row starts AddressEditActivity for a result, possibly after the tap returns,
        // so the started intent is polled for.
        waitFor { started = shadowOf(st).nextStartedActivityForResult; started != null }
        assertEquals(AddressEditActivity::class.java.name, started!!.intent.component!!.className)
        // the new address, made through the app's own address call, comes back as the edit screen returns it
        AddressEditModel().saveAddress(CartFlow.app, AddressDto("0", "王五", 1, "13800080203", "延平滨江花园(5号楼)", "1单元", "", 2,
            "26.6440", "118.1880", "1")).blockingFirst()
        val made = AddressListModel().getAddress(UserModel.token).blockingFirst().data!!.first()
        // Returning it as addressDTO with RESULT_OK fills in the receiver and address lines and
        // makes pay clickable.
        shadowOf(st).receiveResult(started!!.intent, Activity.RESULT_OK, Intent().putExtra("addressDTO", made))
        waitFor { st.text(R.id.tv_phone) == "王五(先生)13800080203" }
        assertEquals("延平滨江花园(5号楼)1单元", st.text(R.id.tv_address))
        assertTrue(st.findViewById<View>(R.id.tv_to_pay).isClickable)
    }

    @Test
    fun deliveryTimePickerBooksTomorrowsFirstSlot() {
        val st = settle("13800080204")
        st.findViewById<View>(R.id.v_click_delivered_time).performClick()
        CartFlow.idle()
        // The last shown dialog that holds a NumberPicker is the time picker; its first wheel
        // picks the day.
        val picker = ShadowDialog.getShownDialogs().last { it.window!!.decorView.findViewsOf<NumberPicker>().isNotEmpty() }
        val wheels = picker.window!!.decorView.findViewsOf<NumberPicker>()
        assertEquals(listOf("立即送达", "今日", "明日"), wheels[0].displayedValues.toList())
        // Value 2 is 明日, and confirming books its first slot, 8:00 - 8:30.
        wheels[0].value = 2
        picker.window!!.decorView.findViewWithTextX("确定")!!.performClick()
        assertEquals("明日 (8:00 - 8:30) 送达", st.text(R.id.tv_delivered_time))

        ShadowToast.reset()
        st.pay(R.id.v_bestpay_click) // the Bestpay stand-in takes the order and never answers
        // The order appears in the status 1 list, while the screen stays open with no toast.
        waitFor { CartFlow.api("customer/order/index", """{"order_status":1,"page":1}""").getAsJsonArray("list").size() == 1 }
        CartFlow.idle(1000)
        assertFalse(st.isFinishing)
        assertNull(ShadowToast.getTextOfLatestToast())
        // Tomorrow's date in the default zone, as MM-dd; the order's delivery end is that date at
        // 08:30.
        val tomorrow = SimpleDateFormat("MM-dd").format(Date(System.currentTimeMillis() + 24 * 3600_000L))
        assertEquals("$tomorrow 08:30 送达", latestOrder().get("delivery_end_at").asString)
    }

    /** Sets the default time zone so that the wall clock reads [hour]:[minute] there now. */
    private fun clockAt(hour: Int, minute: Int) {
        // Takes the minutes from UTC's wall clock now to hour:minute and folds them into 0..1439.
        // Anything from 720 up becomes negative, so the offset stays within twelve hours. With UTC
        // at 15:10 and 23:40 wanted, the difference is 510 minutes, an offset of +8:30. With UTC
        // at 01:00 and 20:45 wanted, it is 1185, so -255 minutes, or -4:15.
        val utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        // Kotlin's % keeps the sign of a negative difference, so 1440 is added and % is taken
        // again.
        val diff = ((hour * 60 + minute - utc.get(Calendar.HOUR_OF_DAY) * 60 - utc.get(Calendar.MINUTE)) % 1440 + 1440) % 1440
        TimeZone.setDefault(SimpleTimeZone((if (diff >= 720) diff - 1440 else diff) * 60_000, "Late"))
    }

    /**
     * Lets over a second pass, opens the time picker, sets the day wheel to 1 (今日), confirms and
     * returns the label the screen then shows.
     */
    private fun pickToday(st: SettlementActivity): String {
        CartFlow.idle(1100); Thread.sleep(1100)
        st.findViewById<View>(R.id.v_click_delivered_time).performClick()
        CartFlow.idle()
        val picker = ShadowDialog.getShownDialogs().last { it.isShowing && it.window!!.decorView.findViewsOf<NumberPicker>().isNotEmpty() }
        picker.window!!.decorView.findViewsOf<NumberPicker>()[0].value = 1
        picker.window!!.decorView.findViewWithTextX("确定")!!.performClick()
        return st.text(R.id.tv_delivered_time)
    }

    @Test
    fun lateInTheDayTodayOffersNoSlotThatHasPassed() {
        val st = settle("13800080208") // the warehouse delivers 8:00 - 21:30
        // 23:40 is past the warehouse hours, and 20:45 is still inside 8:00 - 21:30, yet both give
        // the same tomorrow label.
        clockAt(23, 40)
        assertEquals("立即付款，明日第一时间送达", pickToday(st))
        clockAt(20, 45)
        assertEquals("立即付款，明日第一时间送达", pickToday(st))
    }

    @Test
    fun payScreenStartedByItsHelpersCarriesTheOrder() {
        val st = settle("13800080209")
        st.pay(R.id.v_bestpay_click)
        waitFor { CartFlow.api("customer/order/index", """{"order_status":1,"page":1}""").getAsJsonArray("list").size() == 1 }
        // increment_id is the order number both pay-screen helpers take, together with the amount
        // and a deadline 15 minutes ahead.
        val no = latestOrder().get("increment_id").asString.toLong()
        val deadline = System.currentTimeMillis() + 15 * 60_000L

        SelectPayWayActivity.startSaleOrder(st, "40.60", deadline, no)
        val pay = Robolectric.buildActivity(SelectPayWayActivity::class.java, CartFlow.nextStarted(st, SelectPayWayActivity::class.java)).setup().get()
        // The pay screen counts down to the deadline it was given.
        waitFor { pay.text(R.id.tv_time).startsWith("支付剩余时间") }
        pay.findViewById<View>(R.id.v_uupay_click).performClick()
        pay.findViewById<View>(R.id.tv_submit).performClick()
        var plugin: org.robolectric.shadows.ShadowActivity.IntentForResult? = null
        // With UnionPay chosen, submit leads to PayActivity being started for a result, and the
        // started intent is polled until it is that one.
        waitFor { plugin = shadowOf(pay).nextStartedActivityForResult; plugin?.intent?.component?.className == PayActivity::class.java.name }

        // The general startActivity with BusinessEnum.SALE_ORDER opens the same screen, and its
        // button shows the amount.
        SelectPayWayActivity.startActivity(st, SelectPayWayActivity.BusinessEnum.SALE_ORDER, "40.60", deadline, no, null)
        val again = Robolectric.buildActivity(SelectPayWayActivity::class.java, CartFlow.nextStarted(st, SelectPayWayActivity::class.java)).setup().get()
        assertEquals("确认支付 ￥40.60", again.text(R.id.tv_submit))
        waitFor { again.text(R.id.tv_time).startsWith("支付剩余时间") }
    }

    @Test
    fun couponChooserOffersOnlyApplicableCouponsOrNone() {
        val st = settle("13800080205")
        st.findViewById<View>(R.id.v_click_coupon).performClick()
        st.roundTrip(CouponSelectActivity::class.java) { chooser ->
            val list = chooser.findViewById<RecyclerView>(R.id.rcv)
            // The chooser opens on the one applicable coupon; the other tab holds two that do not
            // apply.
            waitFor { list.adapter!!.itemCount == 1 }
            assertTrue(chooser.window.decorView.allTexts().containsAll(listOf("可用(1)", "不可用(2)", "满30.00元可用")))
            val tabs = chooser.findViewById<android.view.ViewGroup>(R.id.tab).getChildAt(0) as android.view.ViewGroup
            tabs.getChildAt(1).performClick() // the tab of coupons that do not apply
            waitFor { list.adapter!!.itemCount == 2 }
            // Tapping a coupon that does not apply leaves the chooser open; tvNotUseCoupon then
            // finishes it with no coupon chosen.
            CartFlow.tap(list.getChildAt(0)) // a coupon that does not apply cannot be picked
            assertFalse(chooser.isFinishing)
            chooser.findViewById<View>(R.id.tvNotUseCoupon).performClick()
        }
        // Without a coupon the 5.00 discount is gone, so 40.60 + 5.00 delivery = 45.60. The coupon
        // line falls back to the count of usable red packets.
        waitFor { st.text(R.id.tv_total_price) == "45.60" }
        assertEquals("1个红包可用", st.text(R.id.tv_coupon))
        assertEquals(View.GONE, st.findViewById<View>(R.id.tv_coupon_price).visibility)

        st.pay(R.id.v_wechat_click) // no WeChat on this phone: the order is made and nothing answers
        waitFor { CartFlow.api("customer/order/index", """{"order_status":1,"page":1}""").getAsJsonArray("list").size() == 1 }
        // The order the server stored has no coupon cost.
        assertEquals("0.00", order(latestOrder().get("increment_id").asString).get("coupon_cost").asString)
        assertFalse(st.isFinishing)
    }

    @Test
    fun weChatsAnswerReachesTheSettlementThroughItsEntryScreen() {
        val st = settle("13800080206")
        ShadowToast.reset()
        st.pay(R.id.v_uupay_click) // no UnionPay wallet: nothing is ordered
        // UnionPay is refused before any order exists, so the status 0 list stays empty.
        assertEquals("请先安装云闪付 APP 客户端", ShadowToast.getTextOfLatestToast())
        assertEquals(0, CartFlow.api("customer/order/index", """{"order_status":0,"page":1}""").getAsJsonArray("list").size())

        CartFlow.idle(1100); Thread.sleep(1100)
        st.pay(R.id.v_wechat_click)
        waitFor { CartFlow.api("customer/order/index", """{"order_status":1,"page":1}""").getAsJsonArray("list").size() == 1 }
        CartFlow.idle()
        // WeChat hands back "cancelled" as it does when the user leaves its pay sheet
        val answer = android.os.Bundle().also { PayResp().apply { errCode = BaseResp.ErrCode.ERR_USER_CANCEL }.toBundle(it) }
        val app = CartFlow.app
        MMessageActV2.send(app, MMessageActV2.Args().apply {
            targetPkgName = app.packageName; targetClassName = WXPayEntryActivity::class.java.name
            bundle = answer; content = "weixin://sendresp?appid=YOUR_WECHAT_APP_ID"
        })
        // The entry screen is built from the started intent plus the wx_token_key extra; it relays
        // the answer and finishes at once.
        val relay = Robolectric.buildActivity(WXPayEntryActivity::class.java,
            CartFlow.nextStarted(st, WXPayEntryActivity::class.java).putExtra("wx_token_key", "com.tencent.mm.openapi.token")).setup().get()
        assertTrue(relay.isFinishing)
        // The cancel answer reaches the settlement as a toast, and the settlement then opens the
        // order's details; the order stays at status 1.
        waitFor { ShadowToast.getTextOfLatestToast() == "支付取消" }
        CartFlow.nextStarted(st, OrderDetailsActivity::class.java)
        assertEquals(1, latestOrder().get("customer_order_status").asInt)
    }

    @Test
    fun payingAnOrderFromItsDetailsUsesTheServersMethodsAndPayload() {
        val st = settle("13800080207")
        st.pay(R.id.v_bestpay_click)
        waitFor { CartFlow.api("customer/order/index", """{"order_status":1,"page":1}""").getAsJsonArray("list").size() == 1 }
        val placed = latestOrder()
        OrderDetailsActivity.startActivity(st, placed.get("order_id").asLong)
        val details = Robolectric.buildActivity(OrderDetailsActivity::class.java, CartFlow.nextStarted(st, OrderDetailsActivity::class.java)).setup().get()
        // The button whose text starts with 去支付( appears only once the details have loaded.
        waitFor { details.window.decorView.findViewWithTextX("去支付(") != null }
        details.window.decorView.findViewWithTextX("去支付(")!!.performClick()
        val pay = Robolectric.buildActivity(SelectPayWayActivity::class.java, CartFlow.nextStarted(details, SelectPayWayActivity::class.java)).setup().get()
        // The pay screen shows the server's offers for its methods and the order's 40.60 on its
        // button.
        waitFor { pay.window.decorView.allTexts().containsAll(listOf("翼支付满30减3", "云闪付首单随机立减")) }
        assertEquals("确认支付 ￥40.60", pay.text(R.id.tv_submit))

        ShadowToast.reset()
        CartFlow.forgetLastAlipayCall()
        pay.findViewById<View>(R.id.v_alipay_click).performClick()
        pay.findViewById<View>(R.id.tv_submit).performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "支付失败" }

        CartFlow.idle(1100); Thread.sleep(1100)
        pay.findViewById<View>(R.id.v_uupay_click).performClick()
        pay.findViewById<View>(R.id.tv_submit).performClick()
        var plugin: org.robolectric.shadows.ShadowActivity.IntentForResult? = null
        waitFor { plugin = shadowOf(pay).nextStartedActivityForResult; plugin?.intent?.component?.className == PayActivity::class.java.name }
        assertTrue(plugin!!.intent.getStringExtra("tn")!!.isNotEmpty()) // the trade number from getPaymentInfo
        // PayActivity is built from the plugin intent and its own result is handed back. The pay
        // screen reports that result as cancelled and stays open, and the order remains unpaid.
        val sheet = Robolectric.buildActivity(PayActivity::class.java, plugin!!.intent).setup().get()
        shadowOf(pay).receiveResult(plugin!!.intent, shadowOf(sheet).resultCode, shadowOf(sheet).resultIntent)
        assertEquals("支付取消", ShadowToast.getTextOfLatestToast())
        assertFalse(pay.isFinishing)
        assertEquals(1, order(placed.get("increment_id").asString).get("customer_order_status").asInt)

        // the one paid answer: the test itself plays the UnionPay sheet reporting success
        shadowOf(pay).receiveResult(plugin!!.intent, Activity.RESULT_OK, Intent().putExtra("pay_result", "success"))
        // Only the success result pays: the toast confirms it and the pay screen finishes.
        assertEquals("支付成功", ShadowToast.getTextOfLatestToast())
        assertTrue(pay.isFinishing)
    }
}

/** Every view of that class under this one. */
private inline fun <reified T : View> View.findViewsOf(): List<T> = allViews().filterIsInstance<T>()

/**
 * Depth-first pre-order: each view comes before its children, and children come in index order.
 */
private fun View.allViews(): List<View> =
    listOf(this) + if (this is android.view.ViewGroup) (0 until childCount).flatMap { getChildAt(it).allViews() } else emptyList()

/** The first text view whose text contains [t]. */
private fun View.findViewWithTextX(t: String): View? = when {
    // A TextView matches on itself; a group returns the first match among its children in index
    // order, searching depth first.
    this is TextView && text.toString().contains(t) -> this
    this is android.view.ViewGroup -> (0 until childCount).asSequence().mapNotNull { getChildAt(it).findViewWithTextX(t) }.firstOrNull()
    else -> null
}
