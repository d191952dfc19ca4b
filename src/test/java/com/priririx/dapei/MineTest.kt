/*
 * Drives the app's Mine tab under Robolectric against a test server reached over HTTP, and checks
 * what each entry opens and what the screens behind it show. Each test logs in with a phone number
 * of its own and seeds server state through `call`, `order` and `pay`. It then opens MainActivity
 * on the tab with `mine`, clicks views, and reads the intent each click started. To follow a flow,
 * `open` builds the activity named by that intent. WeChat hand-offs are checked by faking an
 * installed WeChat package with `installWechat` and reading back the extras the app handed over
 * with `toWechat`.
 */
package com.priririx.dapei

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.os.Bundle
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.flyco.tablayout.CommonTabLayout
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.meiqia.meiqiasdk.activity.MQConversationActivity
import com.priririx.dapei.activity.address.AddressListActivity
import com.priririx.dapei.activity.discount.DiscountActivity
import com.priririx.dapei.activity.favorite.FavoriteActivity
import com.priririx.dapei.activity.feedback.FeedBackActivity
import com.priririx.dapei.activity.invite.InviteActivity
import com.priririx.dapei.activity.login.LoginActivity
import com.priririx.dapei.activity.main.MainActivity
import com.priririx.dapei.activity.order.back.list.ReturnListActivity
import com.priririx.dapei.activity.order.detail.OrderDetailsActivity
import com.priririx.dapei.activity.order.list.OrderListActivity
import com.priririx.dapei.activity.selectpayway.SelectPayWayActivity
import com.priririx.dapei.activity.setting.SettingActivity
import com.priririx.dapei.activity.vip.VipActivity
import com.priririx.dapei.bean.dto.GoodsDTO
import com.priririx.dapei.common.CartModelNew
import com.priririx.dapei.common.CommonUtils
import com.priririx.dapei.common.UserModel
import com.priririx.dapei.fragment.mine.MineNewFragment
import com.priririx.dapei.util.WxUtils
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.modelpay.PayReq
import java.util.Date
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import tech.pririnor.common.helper.SimpleDateFormatHelper

/** The Mine tab and its screens: coupons, frequently bought, feedback, customer service, VIP cards, invite. */
@RunWith(AppTestRunner::class)
class MineTest {

    /**
     * A getter rather than a stored value, so each access returns the application of the test now
     * running; inside this class it shadows the top-level `app` in OrderTest.kt.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun consent() {
        // Sets the same flag that `agreed()` sets for OrderTest; each test starts with a fresh
        // application and preferences, so it is written again before every test.
        app.getSharedPreferences("Privacy Agreement", Context.MODE_PRIVATE).edit().putBoolean("init", true).commit()
    }

    @Test
    fun loggedOutTheMineTabLeadsToLogin() {
        // With no token saved, the tab shows its logged-out state.
        UserModel.clearToken(app)
        val (main, mine) = mine()
        assertEquals("未登录", mine.text(R.id.tv_user))
        // Each click pops exactly one intent from nextStartedActivity, so every entry is checked
        // right after its own click. A click that starts nothing leaves a null intent, and the
        // test fails on it.
        for (id in listOf(R.id.layoutOrderPayWait, R.id.layoutCoupon, R.id.layoutBuyList, R.id.ivVipBg, R.id.ivInvite)) {
            mine.findViewById<View>(id).performClick()
            assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        }
        // the chat needs no login; it then carries no client info
        mine.findViewById<View>(R.id.layoutContactService).performClick()
        val chat = shadowOf(main).nextStartedActivity
        assertEquals(MQConversationActivity::class.java.name, chat.component!!.className)
        assertFalse(chat.hasExtra(MQConversationActivity.EXTRA_CLIENT_INFO))
    }

    @Test
    fun theMineTabShowsTheUserAndItsOrdersAndOpensEachEntry() {
        // A phone number used only by this test gives it a separate account, so orders and coupons
        // from other tests don't appear in its counts.
        val phone = "13800110002"
        val token = logIn(phone)
        // One unpaid order, which is why the pay-wait badge below reads "1".
        order(token, "101", "103")
        val (main, mine) = mine(phone)
        assertEquals("开通会员领取会员专属权益", mine.text(R.id.tvVipPrompt))
        assertEquals("", mine.text(R.id.tv_vip_expire))
        assertEquals("1", mine.text(R.id.tvOrderPayWait))
        assertEquals(View.GONE, mine.findViewById<View>(R.id.tvOrderSort).visibility)

        val orders = listOf(R.id.layoutOrderAll, R.id.layoutOrderPayWait, R.id.layoutOrderSort, R.id.layoutOrderDelivery)
        // The list index doubles as the expected orderStatus in the "data" bundle: all is 0,
        // pay-wait 1, sort 2, delivery 3.
        orders.forEachIndexed { status, id ->
            mine.findViewById<View>(id).performClick()
            val next = shadowOf(main).nextStartedActivity
            assertEquals(OrderListActivity::class.java.name, next.component!!.className)
            assertEquals(status, next.getBundleExtra("data")!!.getInt("orderStatus"))
        }
        // Each remaining entry is mapped to the screen its click must start; the map's iteration
        // order doesn't matter because each start is checked right after its click.
        val entries = mapOf(R.id.layoutOrderRefund to ReturnListActivity::class.java, R.id.layoutBuyList to FavoriteActivity::class.java,
            R.id.layoutCoupon to DiscountActivity::class.java, R.id.layoutAddress to AddressListActivity::class.java,
            R.id.layoutFeedback to FeedBackActivity::class.java, R.id.ivVipBg to VipActivity::class.java,
            R.id.ivSetting to SettingActivity::class.java, R.id.ivInvite to InviteActivity::class.java)
        for ((id, screen) in entries) {
            mine.findViewById<View>(id).performClick()
            assertEquals(screen.name, shadowOf(main).nextStartedActivity.component!!.className)
        }
    }

    @Test
    fun myCouponsShowTenAPageAndTheEmptyViewOnATabWithNone() {
        val phone = "13800110003"
        val token = logIn(phone)
        repeat(8) { // each paid VIP card brings a VIP coupon: with the three newcomer ones, eleven unused
            // A VIP card order is submitted, and the admin call with its incrementId then marks it
            // paid.
            val no = call("api/app/vip/submit", """{"vipCardId":1,"quantity":1,"paymentMethod":1}""", token)["incrementId"].asString
            call("admin/vip/paid", """{"order_no":"$no"}""")
        }
        val (main, mine) = mine(phone)
        mine.findViewById<View>(R.id.layoutCoupon).performClick()
        val screen = open(DiscountActivity::class.java, shadowOf(main).nextStartedActivity)
        val rcv = screen.findViewById<RecyclerView>(R.id.rcv)
        val coupons = (rcv.adapter as BaseQuickAdapter<*, *>).data
        // Only the first page of ten is loaded although eleven exist; the tab title below carries
        // the full count of 11.
        waitFor { coupons.size == 10 }
        val tab = screen.findViewById<CommonTabLayout>(R.id.tab)
        assertEquals("未使用(11)", tab.getTitleView(0).text.toString())
        val first = rcv.allTexts()
        assertTrue(first.toString(), first.containsAll(listOf("会员专享券", "满49.00元可用", "仅限${phone}用户使用")))

        // The pull asks for the next page, which holds the one remaining coupon: 10 + 1 = 11.
        pullUp(screen.findViewById(R.id.layout_refresh), rcv)
        waitFor { coupons.size == 11 }

        // The title view itself may have no click listener, so the climb stops at the first
        // ancestor that has one and clicks that.
        tab.getTitleView(1).clickableAncestor().performClick()
        val empty = screen.findViewById<View>(R.id.includeEmptyView)
        waitFor { empty.visibility == View.VISIBLE }
        assertEquals("您还没有已使用的优惠券哦", empty.text(R.id.tvEmptyPrompt))
        assertEquals(0, coupons.size)
    }

    @Test
    fun frequentlyBoughtListsPaidGoodsPageByPageAndAddsThemToTheCart() {
        val phone = "13800110004"
        val token = logIn(phone)
        // Opened directly before anything is paid, the screen has no rows and only shows the
        // toast.
        open(FavoriteActivity::class.java)
        waitFor { ShadowToast.getTextOfLatestToast() == "还没有常用商品，快去购物吧" }

        // Eleven paid products, one more than a page, so a second page is needed.
        pay(order(token, "101", "102", "103", "105", "107", "108", "109", "110", "111", "112", "113"))
        order(token, "117", "118") // not paid: not bought
        val (main, mine) = mine(phone)
        mine.findViewById<View>(R.id.layoutBuyList).performClick()
        val screen = open(FavoriteActivity::class.java, shadowOf(main).nextStartedActivity)
        val rcv = screen.findViewById<RecyclerView>(R.id.rcv)
        val goods = (rcv.adapter as BaseQuickAdapter<*, *>).data
        waitFor { goods.size == 10 }
        pullUp(screen.findViewById(R.id.layout_refresh), rcv)
        waitFor { goods.size == 11 }
        // Product 101, the first one ordered, must come first in the list.
        assertEquals("101", (goods[0] as GoodsDTO).goodsId)
        assertFalse(goods.any { (it as GoodsDTO).goodsId in listOf("117", "118") })
        // A third pull finds nothing more: the toast appears and the size stays 11.
        pullUp(screen.findViewById(R.id.layout_refresh), rcv)
        waitFor { ShadowToast.getTextOfLatestToast() == "没有更多常用商品啦" }
        assertEquals(11, goods.size)

        addToCart(rcv, "101")
        assertEquals("9.90", CartModelNew.cartGoodsMap["101"]!!.productPrice) // special price: not a VIP
    }

    @Test
    fun feedbackSendsTextTheServerKeepsAndAnEmptyOneIsRefused() {
        val phone = "13800110005"
        logIn(phone)
        val (main, mine) = mine(phone)
        mine.findViewById<View>(R.id.layoutFeedback).performClick()
        val screen = open(FeedBackActivity::class.java, shadowOf(main).nextStartedActivity)
        val edit = screen.findViewById<EditText>(R.id.et_feedback)
        val submit = screen.findViewById<TextView>(R.id.tv_submit)

        tap(submit) // nothing typed yet: the server refuses
        waitFor { ShadowToast.getTextOfLatestToast() == "请填写反馈内容" }
        // Blank text counts as empty, so the button stops being clickable.
        edit.setText("   ")
        assertFalse(submit.isClickable)
        // Waits past the one-second debounce, so the tap below is refused for being unclickable
        // and not merely debounced.
        idle(1100)
        // If the count of shown toasts is unchanged after the real tap, the blank text sent no
        // request.
        val toasts = ShadowToast.shownToastCount()
        tap(submit)
        idle(500)
        assertEquals(toasts, ShadowToast.shownToastCount())

        // The surrounding spaces are trimmed before sending; the admin query at the end must
        // return the bare text.
        edit.setText("  配送太慢了  ")
        assertTrue(submit.isClickable)
        tap(submit)
        waitFor { ShadowToast.getTextOfLatestToast() == "感谢您的反馈" }
        // A successful send clears the input, which is why the button is unclickable again below.
        assertEquals("", edit.text.toString())
        idle(100)
        assertFalse(submit.isClickable) // the input is empty again
        assertEquals("[\"配送太慢了\"]", call("admin/feedback", """{"mobile":"$phone"}""").toString())
    }

    @Test
    fun customerServiceOpensTheChatWithTheClientAndTheOrderAndDialsTheServicePhone() {
        val phone = "13800110006"
        val token = logIn(phone)
        // The customer id is read straight from the server, so it can be matched against what the
        // chat screen shows.
        val id = call("api/app/customer/getMinePageVo", "{}", token)["customer"].asJsonObject["customer_id"].asString
        val (main, mine) = mine(phone)
        mine.findViewById<View>(R.id.layoutContactService).performClick()
        val chat = open(MQConversationActivity::class.java, shadowOf(main).nextStartedActivity).window.decorView.allTexts()
        // A single text line of the chat must carry both the phone and the customer id.
        assertTrue(chat.toString(), chat.any { it.contains("name：$phone") && it.contains("顾客 ID：$id") })

        // The same order body the helpers use. orderId opens the details screen, and incrementId
        // is the number the chat must quote.
        val placed = call("api/app/order/submitAppOrder", orderBody(token, "101", "103"), token)
        val details = open(OrderDetailsActivity::class.java, Intent(app, OrderDetailsActivity::class.java)
            .putExtra("data", Bundle().apply { putLong("orderId", placed["orderId"].asLong) }))
        val no = placed["incrementId"].asString
        waitFor { details.window.decorView.allTexts().any { it.contains(no) } }
        // The details screen's service icon opens the chat about this order.
        details.findViewById<View>(R.id.iv_service).performClick()
        val about = open(MQConversationActivity::class.java, shadowOf(details).nextStartedActivity).window.decorView.allTexts()
        assertTrue(about.toString(), about.contains("订单编号：$no"))

        CommonUtils.callService(main) // the number the Mine tab got from the server
        val dial = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:400-826-5100", dial.dataString)
    }

    @Test
    fun aVipCardIsPaidForOnlyWhenTheServerSaysSoThenPricesTurnVip() {
        val phone = "13800110007"
        val token = logIn(phone)
        // Three paid products give the frequently bought list the three rows it waits for at the
        // end.
        pay(order(token, "101", "103", "105"))
        // Installed before the VIP flow starts, so the pay step finds WeChat present and hands off
        // to it.
        installWechat()
        val (main, mine) = mine(phone)
        mine.findViewById<View>(R.id.ivVipBg).performClick()
        val vip = open(VipActivity::class.java, shadowOf(main).nextStartedActivity)
        // The card price is loaded from the server; the wait ends once it is shown, and the
        // struck-out price is read beside it.
        waitFor { vip.window.decorView.text(R.id.tv_vip_card_price) == "19.90" }
        assertEquals("29.90", vip.window.decorView.text(R.id.tv_vip_card_price_strike))
        vip.findViewById<View>(R.id.space_pay_button).performClick()
        val pay = open(SelectPayWayActivity::class.java, shadowOf(vip).nextStartedActivity)
        assertEquals("确认支付 ￥19.90", pay.window.decorView.text(R.id.tv_submit))
        pay.findViewById<View>(R.id.tv_submit).performClick()
        // The pay request is rebuilt from the extras handed to WeChat; its prepayId must begin
        // with "wx".
        val req = PayReq().apply { fromBundle(toWechat()) }
        assertTrue(req.prepayId, req.prepayId.startsWith("wx"))

        assertEquals("开通会员领取会员专属权益", mine(phone).second.text(R.id.tvVipPrompt)) // not paid yet
        // Only this admin payment notice makes the user a VIP. The expiry it returns is read as
        // epoch milliseconds by Date below.
        val expire = call("admin/vip/paid", """{"mobile":"$phone"}""")["vipExpireTime"].asLong
        val after = mine(phone).second
        assertEquals("您已获得会员专属权益", after.text(R.id.tvVipPrompt))
        // Expected text: the expiry formatted with the app's own year-month-day helper, plus the
        // suffix.
        assertEquals(SimpleDateFormatHelper.yearMonthDayFormat.format(Date(expire)) + "到期", after.text(R.id.tv_vip_expire))

        // Opened directly, the list has exactly the three paid products.
        val rcv = open(FavoriteActivity::class.java).findViewById<RecyclerView>(R.id.rcv)
        waitFor { (rcv.adapter as BaseQuickAdapter<*, *>).data.size == 3 }
        addToCart(rcv, "101")
        addToCart(rcv, "105")
        // As a VIP, 101 now costs 8.90 instead of the 9.90 special price the non-VIP test sees.
        assertEquals("8.90", CartModelNew.cartGoodsMap["101"]!!.productPrice)
        assertEquals("5.90", CartModelNew.cartGoodsMap["105"]!!.productPrice) // no VIP price: the special one
    }

    @Test
    fun inviteSharesTheLinkWithTheUsersCodeThroughWechat() {
        val phone = "13800110008"
        val token = logIn(phone)
        // The invite code comes from the server, so the shared link can be compared with it.
        val code = call("api/app/customer/getMinePageVo", "{}", token)["customer"].asJsonObject["invite_code"].asString
        installWechat()
        val (main, mine) = mine(phone)
        mine.findViewById<View>(R.id.ivInvite).performClick()
        val invite = open(InviteActivity::class.java, shadowOf(main).nextStartedActivity)
        invite.findViewById<View>(R.id.tv_submit).performClick()
        // Sharing shows a popup of targets. Choosing the WeChat session target closes it and hands
        // the message to WeChat.
        val popup = shadowOf(app).latestPopupWindow
        assertTrue(popup.isShowing)
        popup.contentView.findViewById<View>(R.id.v_wechat_session).performClick()
        assertFalse(popup.isShowing)

        val req = SendMessageToWX.Req().apply { fromBundle(toWechat()) }
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene)
        // The shared page's URL must end with this user's invite code.
        assertEquals("https://server.shop.example/customer/login/invite-h5?invite_code=$code",
            (req.message.mediaObject as WXWebpageObject).webpageUrl)
        // The share description must name the inviting phone.
        assertTrue(req.message.description, req.message.description.contains("好友 $phone "))
    }

    // ------------------------------------------------------------------ helpers

    private fun <T : Activity> open(kind: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(kind, intent).setup().get()

    /** MainActivity on the Mine tab; with a phone, once the account answer shows it. */
    private fun mine(phone: String? = null): Pair<MainActivity, View> {
        // Index 4 must bring up a visible MineNewFragment, which is what the condition below looks
        // for.
        val main = open(MainActivity::class.java)
        main.tabLayout.currentTab = 4
        var view: View? = null
        // The view is captured inside the condition so it can be returned after the wait. The
        // isVisible filter skips fragments the tab layout keeps but hides.
        waitFor { view = main.supportFragmentManager.fragments.filterIsInstance<MineNewFragment>().firstOrNull { it.isVisible }?.view; view != null }
        // The user's name arrives from the server later, so waiting for the phone makes sure the
        // account answer has been applied before other fields are read.
        if (phone != null) waitFor { view!!.text(R.id.tv_user) == phone }
        return main to view!!
    }

    /**
     * Text of a child TextView; OrderTest.kt has the same helper for activities.
     */
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Recurses up through parents until a view with a click listener is found.
     */
    private fun View.clickableAncestor(): View = if (hasOnClickListeners()) this else (parent as View).clickableAncestor()

    /** A finger's tap: unlike performClick, a view that is not clickable takes none. */
    private fun tap(view: View) {
        // One timestamp for both DOWN and UP makes them one tap at (5, 5) inside the view; each
        // event is recycled once it has been dispatched.
        val t = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            MotionEvent.obtain(t, t, action, 5f, 5f, 0).also { view.dispatchTouchEvent(it) }.recycle()
        }
        // Android posts the click from a touch UP to the main looper, so idling lets it run before
        // the caller checks the result.
        idle(50)
    }

    /** Taps "+" on the row of the goods with that id. */
    private fun addToCart(list: RecyclerView, goodsId: String) {
        val at = (list.adapter as BaseQuickAdapter<*, *>).data.indexOfFirst { (it as GoodsDTO).goodsId == goodsId }
        // The row must be laid out before findViewHolderForAdapterPosition can return it; the idle
        // lets the scroll and layout happen.
        list.scrollToPosition(at)
        idle(100)
        // The third child of the row's `rob` group is taken as the "+" button.
        list.findViewHolderForAdapterPosition(at)!!.itemView.findViewById<ViewGroup>(R.id.rob).getChildAt(2).performClick()
        idle(100)
    }

    /** Plays WeChat installed on the phone (the SDK checks its signature) and points the app's WeChat handle at this test's app. */
    private fun installWechat() {
        // The private field holds the signature the SDK compares an installed WeChat against;
        // copying it into the fake package lets that check pass.
        val signature = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE")
            .apply { isAccessible = true }.get(null) as String
        // The fake package carries the metadata the SDK reads: the SDK version it supports and the
        // pay entry class.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.tencent.mm"
            @Suppress("DEPRECATION")
            signatures = arrayOf(Signature(signature))
            applicationInfo = ApplicationInfo().apply {
                packageName = "com.tencent.mm"
                metaData = Bundle().apply {
                    // Reports the same SDK version the linked library has, so no version check
                    // rejects the hand-off.
                    putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", com.tencent.mm.opensdk.constants.Build.SDK_INT)
                    putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", "com.tencent.mm.plugin.base.stub.WXPayEntryActivity")
                }
            }
        })
        // The handle is made once per process, with the first test's app: have it start screens in this one.
        Class.forName("com.tencent.mm.opensdk.openapi.BaseWXApiImplV10").getDeclaredField("context")
            .apply { isAccessible = true }.set(WxUtils.wxapi, app)
    }

    /** What the app handed WeChat: the extras of the screen it started in WeChat. */
    private fun toWechat(): Bundle {
        // Each check pops one started intent and discards it, until one aimed at the WeChat
        // package turns up.
        var sent: Intent? = null
        waitFor { sent = shadowOf(app).nextStartedActivity; sent?.component?.packageName == "com.tencent.mm" }
        // These extras are the request's fields as the SDK wrote them; callers read them back with
        // the request classes' fromBundle.
        return sent!!.extras!!
    }

    /** A call to the server as it is (form-style calls in plain JSON); its `data`, on a 200 answer. */
    private fun call(path: String, json: String, token: String? = null): JsonElement {
        // Paths under api/ or admin/ take a JSON body. Any other path sends a form with one "data"
        // field that holds the JSON.
        val body = if (path.startsWith("api/") || path.startsWith("admin/")) json.toRequestBody("application/json".toMediaType())
        else FormBody.Builder().add("data", json).build()
        // The server base address comes from the system property dapei.host.
        val request = Request.Builder().url(System.getProperty("dapei.host") + "/" + path).post(body)
        // The token header is sent only when a token is given; admin calls send none.
        if (token != null) request.header("access-token", token)
        OkHttpClient().newCall(request.build()).execute().use {
            // Any code other than 200 fails the test, with the whole answer as the message.
            val answer = JsonParser.parseString(it.body!!.string()).asJsonObject
            assertEquals(answer.toString(), 200, answer["code"].asInt)
            return answer["data"]
        }
    }

    /**
     * Lets `element["key"]` read an object member; a non-object element throws.
     */
    private operator fun JsonElement.get(key: String): JsonElement = asJsonObject[key]

    /** Puts one of each product in the user's cart, with an address in Yanping; the order submit's body. */
    private fun orderBody(token: String, vararg products: String): String {
        // A fresh address is saved on every call, each time with the same fixed location, and its
        // addressId goes into the submit body.
        val address = call("customer/address/save", """{"contacts":"张三","sex":1,"telephone":"13800119999","address":"福建省南平市延平区滨江中路",
            "detail":"1号楼","latitude":"26.6438","longitude":"118.1890","is_default":1}""", token)["addressId"].asString
        // The cart is replaced with one active unit of each product id given.
        call("api/app/cart/cartUpdateAll", """{"items":[${products.joinToString(",") { """{"productId":"$it","num":1,"active":1}""" }}]}""", token)
        return """{"addressId":"$address","paymentMethod":1}"""
    }

    /** An unpaid order of one of each product; its number. */
    private fun order(token: String, vararg products: String): String =
        call("api/app/order/submitAppOrder", orderBody(token, *products), token)["incrementId"].asString

    /** The payment notice for the order (the server's admin call). */
    private fun pay(orderNo: String) {
        // The same admin call as advance() in OrderTest.kt, moving the order to "paid".
        call("admin/order/advance", """{"order_no":"$orderNo","to":"paid"}""")
    }
}
