/*
 * Tests the order screens against the test server: the list by status and page, details,
 * cancelling, receipt, buying again, red packet sharing, group buy, and failed loads. Orders are
 * built through the app's own models by `placeOrder` and moved along by the admin call in
 * `advance`. Screens are started the way real callers start them, from a bare `host()` activity,
 * and are then built from the captured intent. StubServer.failing with a path, and later with
 * none, brackets the parts of a test where requests are made to fail. The top-level helpers after
 * the class, such as `pullUp`, are internal, so MineTest uses them too.
 */
package com.priririx.dapei

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.NumberPicker
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.flyco.tablayout.CommonTabLayout
import com.priririx.common.constant.PaymentMethodEnum
import com.priririx.dapei.activity.addressedit.AddressEditModel
import com.priririx.dapei.activity.groupbuydetails.GroupBuyGoodsDetailsActivity
import com.priririx.dapei.activity.groupbuysettlement.GroupBuySettlementActivity
import com.priririx.dapei.activity.main.MainActivity
import com.priririx.dapei.activity.order.detail.OrderDetailsActivity
import com.priririx.dapei.activity.order.list.OrderListActivity
import com.priririx.dapei.activity.search.SearchModel
import com.priririx.dapei.activity.selectpayway.SelectPayWayActivity
import com.priririx.dapei.bean.dto.AddressDto
import com.priririx.dapei.bean.dto.SubmitOrderDTO
import com.priririx.dapei.common.CartModelNew
import com.priririx.dapei.common.OrderModel
import com.priririx.dapei.config.CommonConfig
import com.priririx.dapei.fragment.mine.MineNewFragment
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.server.StubServer

@RunWith(AppTestRunner::class)
class OrderTest {

    /**
     * The consent flag is set again before each test, on that test's fresh application.
     */
    @Before
    fun consented() = agreed()

    @Test
    fun mineOpensTheOrderListByStatusTabPageByPage() {
        val token = logIn("13800090001")
        // Nine unpaid orders, one paid and one shipped: eleven in all, nine of them on the
        // pay-wait tab.
        repeat(9) { placeOrder(token, "黄心土豆" to 6) }
        placeOrder(token, "黄心土豆" to 6).also { advance(it, "paid") }
        val shipped = placeOrder(token, "黄心土豆" to 6).also { advance(it, "paid"); advance(it, "shipped") }
        // The list is opened with the intent that the pay-wait entry on the Mine tab starts, so
        // its current tab must be 1.
        val list = Robolectric.buildActivity(OrderListActivity::class.java, tapOnMineTab(R.id.layoutOrderPayWait)).setup().get()
        val rcv = list.findViewById<RecyclerView>(R.id.rcv)
        assertEquals(1, list.findViewById<CommonTabLayout>(R.id.tab).currentTab)
        waitFor { rcv.adapter!!.itemCount == 9 }
        idle(1000) // the screen asks for its first tab twice (its tab set, then its data): both answer first
        // Each row shows its status and the count and total of its items.
        assertTrue(rcv.allTexts().containsAll(listOf("待付款", "共6份，实付￥28.40")))

        val tabs = list.findViewById<CommonTabLayout>(R.id.tab).getChildAt(0) as ViewGroup
        // Tabs 2 and 3 each hold one order, the paid one and the shipped one; both rows show the
        // reorder text.
        for ((tab, status) in listOf(2 to "待发货", 3 to "配送中")) {
            tabs.getChildAt(tab).performClick()
            waitFor { rcv.adapter!!.itemCount == 1 && rcv.allTexts().contains(status) }
            assertTrue(rcv.allTexts().contains("再来一单"))
        }
        // Tab 0 lists all eleven orders: ten on the first page, and the pull adds the eleventh.
        tabs.getChildAt(0).performClick()
        waitFor { rcv.adapter!!.itemCount == 10 }
        pullUp(list.findViewById(R.id.layout_refresh), rcv)
        waitFor { rcv.adapter!!.itemCount == 11 }

        // Scrolling to the top and forcing a layout makes child 0 the first row. The first row
        // must be the shipped order, which was placed last.
        rcv.scrollToPosition(0)
        rcv.measureAndLayout()
        rcv.getChildAt(0).performClick()
        val next = shadowOf(list).nextStartedActivity
        assertEquals(OrderDetailsActivity::class.java.name, next.component!!.className)
        assertEquals(shipped.orderId, next.getBundleExtra("data")!!.getLong("orderId"))
    }

    @Test
    fun detailsShowTheOrderAndPayingLeadsToThePayScreen() {
        val token = logIn("13800090002")
        val order = placeOrder(token, "红富士苹果" to 3)
        val details = openDetails(order)
        val shown = details.window.decorView.allTexts()
        assertTrue(shown.toString(), shown.containsAll(listOf("待付款", order.incrementId, "红富士苹果", "王五 13800090000", "34.70", "微信支付")))
        // The red packet icon is hidden while unpaid; after payment it must be visible.
        assertEquals(View.GONE, details.findViewById<View>(R.id.ivRedPacket).visibility)
        // The pay button's text carries a two-digit mm:ss deadline.
        assertTrue(details.text(R.id.tv_active).matches(Regex("去支付\\(\\d\\d:\\d\\d前支付\\)")))

        details.findViewById<View>(R.id.tv_active).performClick()
        val pay = shadowOf(details).nextStartedActivity
        assertEquals(SelectPayWayActivity::class.java.name, pay.component!!.className)
        val payScreen = Robolectric.buildActivity(SelectPayWayActivity::class.java, pay).setup().get()
        assertEquals("34.70", payScreen.findViewById<TextView>(R.id.tv_price).text.toString())

        advance(order, "paid") // the payment notice reaches the server
        // A new activity is built from the same intent, so the details are loaded again after the
        // state change.
        Robolectric.buildActivity(OrderDetailsActivity::class.java, details.intent).setup().get().also { again ->
            waitFor { again.text(R.id.tv_order_status) == "等待发货" }
            assertEquals(View.VISIBLE, again.findViewById<View>(R.id.ivRedPacket).visibility)
        }
    }

    @Test
    fun cancellingWithAReasonCancelsAnUnpaidOrderAndAsksForAPaidOne() {
        val token = logIn("13800090003")
        val unpaid = openDetails(placeOrder(token, "菲律宾香蕉" to 4))
        // Cancelling first asks for a reason through the picker dialog, and pick answers it.
        unpaid.findViewById<View>(R.id.tv_negative).performClick()
        pick("忘记使用优惠券")
        waitFor { unpaid.text(R.id.tv_order_status) == "订单已取消" }
        assertEquals("订单取消成功", ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, unpaid.findViewById<View>(R.id.tv_negative).visibility)

        // A paid order can't be cancelled outright: cancelling becomes a request, and the active
        // button then dials CommonConfig.servicePhone.
        val order = placeOrder(token, "菲律宾香蕉" to 4).also { advance(it, "paid") }
        val paid = openDetails(order)
        paid.findViewById<View>(R.id.tv_negative).performClick()
        pick("不想买了")
        waitFor { paid.text(R.id.tv_order_status) == "取消中" }
        assertEquals("取消申请已提交，等待退款", ShadowToast.getTextOfLatestToast())
        assertEquals("客服介入", paid.text(R.id.tv_active))
        paid.findViewById<View>(R.id.tv_active).performClick()
        assertEquals("tel:" + CommonConfig.servicePhone, shadowOf(paid).nextStartedActivity.dataString)

        // The refund from the admin call finishes the request; the reopened details show the order
        // cancelled.
        advance(order, "refunded")
        Robolectric.buildActivity(OrderDetailsActivity::class.java, paid.intent).setup().get().also { again ->
            waitFor { again.text(R.id.tv_order_status) == "订单已取消" }
        }

        // A shipped order can also be cancelled; once the request is in, its second and third
        // buttons hide.
        val shipped = openDetails(placeOrder(token, "菲律宾香蕉" to 4).also { advance(it, "paid"); advance(it, "shipped") })
        assertEquals(View.VISIBLE, shipped.findViewById<View>(R.id.tv_active_third).visibility)
        shipped.findViewById<View>(R.id.tv_negative).performClick()
        pick("不想买了")
        waitFor { shipped.text(R.id.tv_order_status) == "取消中" }
        assertEquals(View.GONE, shipped.findViewById<View>(R.id.tv_active_second).visibility)
        assertEquals(View.GONE, shipped.findViewById<View>(R.id.tv_active_third).visibility)
    }

    @Test
    fun aShippedOrderCallsTheCourierAndIsConfirmedReceived() {
        val token = logIn("13800090004")
        val order = placeOrder(token, "赣南脐橙" to 2).also { advance(it, "paid"); advance(it, "shipped") }
        val details = openDetails(order)
        assertEquals("配送中", details.text(R.id.tv_order_status))
        // For a shipped order the active button dials the courier's number.
        details.findViewById<View>(R.id.tv_active).performClick()
        val dial = shadowOf(details).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:0599-8800-1001", dial.dataString)

        // The third button confirms receipt. The order is then completed, the negative button
        // offers a return, and the third button hides.
        details.findViewById<View>(R.id.tv_active_third).performClick()
        waitFor { details.text(R.id.tv_order_status) == "已完成" }
        assertEquals("售后退货", details.text(R.id.tv_negative))
        assertEquals(View.GONE, details.findViewById<View>(R.id.tv_active_third).visibility)
    }

    @Test
    fun buyingAgainPutsTheLinesBackInTheCart() {
        val token = logIn("13800090005")
        val order = placeOrder(token, "智利蓝莓" to 2, "上海青" to 3)
        advance(order, "expired") // not paid in time: the server cancels it
        val details = openDetails(order)
        assertEquals("订单已取消", details.text(R.id.tv_order_status))
        // The cart is emptied, so after the click it holds only the reordered lines.
        CartModelNew.removeAll()
        details.findViewById<View>(R.id.tv_active).performClick()
        var main: Intent? = null
        // The start may follow a server answer, so it is polled for and not read once.
        waitFor { main = shadowOf(details).nextStartedActivity; main != null }
        assertEquals(MainActivity::class.java.name, main!!.component!!.className)
        // The product ids with their quantities from the order: 2 and 3.
        assertEquals(mapOf("107" to 2, "109" to 3), CartModelNew.cartGoodsMap.mapValues { it.value.num })
    }

    @Test
    fun theRedPacketOfAPaidOrderIsSharedThroughTheServersMethods() {
        val token = logIn("13800090006")
        val order = placeOrder(token, "鲜牛奶" to 2).also { advance(it, "paid") }
        val from = host()
        OrderDetailsActivity.startActivity(from, order.orderId, true) // as the pay screen does after paying
        val details = Robolectric.buildActivity(OrderDetailsActivity::class.java, shadowOf(from).nextStartedActivity).setup().get()
        // Once paid, the icon shows, along with a dialog whose share button is tapped next.
        waitFor { details.findViewById<View>(R.id.ivRedPacket).visibility == View.VISIBLE }
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tvShareRedPacket).performClick()
        // The share popup may appear after the tap returns, so it is waited for.
        waitFor { shadowOf(app).latestPopupWindow?.isShowing == true }
        val share = shadowOf(app).latestPopupWindow.contentView
        assertEquals(View.VISIBLE, share.findViewById<View>(R.id.group_session).visibility)
        assertEquals(View.VISIBLE, share.findViewById<View>(R.id.group_timeline).visibility)
        share.findViewById<View>(R.id.v_wechat_session).performClick()
        assertTrue(!shadowOf(app).latestPopupWindow.isShowing)
    }

    @Test
    fun groupBuyScreensShowTheProductAndSettleTheCart() {
        val token = logIn("13800090007")
        val from = host()
        // The screen is started through its own starter so the intent carries the product id as
        // real callers send it.
        GroupBuyGoodsDetailsActivity.startActivity(from, "103")
        val started = shadowOf(from).nextStartedActivity
        assertEquals(GroupBuyGoodsDetailsActivity::class.java.name, started.component!!.className)
        StubServer.failing("img/") // the pictures can't be fetched
        forgetImages() // nor come from what earlier tests fetched
        val goods = Robolectric.buildActivity(GroupBuyGoodsDetailsActivity::class.java, started).setup().get()
        // Name and price come from the server even though images fail.
        waitFor { goods.window.decorView.allTexts().contains("赣南脐橙") }
        assertTrue(goods.window.decorView.allTexts().contains("16.90"))
        (goods.findViewById<CommonTabLayout>(R.id.tab).getChildAt(0) as ViewGroup).getChildAt(1).performClick() // 详情
        goods.findViewById<View>(R.id.iv_share).performClick()
        shadowOf(app).latestPopupWindow.contentView.findViewById<View>(R.id.v_wechat_session).performClick()
        // runCatching swallows the wait's failure when no crash shows within 3 seconds. The
        // assertion after it then requires that none occurred.
        runCatching { waitFor(3_000) { crashes.isNotEmpty() } } // the share's picture fails to load
        assertTrue(crashes.toString(), crashes.isEmpty())
        // Failures are turned off again before the settlement part.
        StubServer.failing()

        // Saves the address and fills the cart without submitting; the settlement screen reads
        // both.
        placeOrder(token, "三黄鸡" to 1, submit = false)
        val settle = Robolectric.buildActivity(GroupBuySettlementActivity::class.java).setup().get()
        waitFor { settle.text(R.id.tv_subtotal).isNotEmpty() }
        assertTrue(settle.window.decorView.allTexts().containsAll(listOf("三黄鸡", "￥33.00", "福建省南平市延平区滨江中路1号楼")))
        assertTrue(settle.findViewById<View>(R.id.tv_to_pay).isClickable)
        settle.findViewById<View>(R.id.tv_to_pay).performClick()
        // Tapping pay must end in the payment-info failure toast.
        waitFor { ShadowToast.getLatestToast() != null }
        assertEquals("获取支付信息失败", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun theOrderListEndsItsSpinnersAndSaysSoWhenTheServerFails() {
        val token = logIn("13800090008")
        // Eleven orders: a full first page of ten plus one.
        repeat(11) { placeOrder(token, "黄心土豆" to 6) }
        val list = Robolectric.buildActivity(OrderListActivity::class.java).setup().get()
        val rcv = list.findViewById<RecyclerView>(R.id.rcv)
        val refresh = list.findViewById<ViewGroup>(R.id.layout_refresh)
        waitFor { rcv.adapter!!.itemCount == 10 }
        idle(1000) // the screen asks for its first tab twice (its tab set, then its data): both answer first

        // Only the list path fails. The pull shows the loading footer, which must clear with the
        // error toast while the ten rows stay.
        StubServer.failing("customer/order/index")
        pullUp(refresh, rcv)
        assertTrue(refresh.allTexts().contains("正在加载..."))
        waitFor { !refresh.allTexts().contains("正在加载...") }
        assertEquals("网络请求失败，请稍后重试", ShadowToast.getTextOfLatestToast())
        assertEquals(10, rcv.adapter!!.itemCount)

        // Cleared, so the check below sees only the refresh's toast.
        ShadowToast.reset()
        pullDown(refresh, rcv)
        assertTrue(refresh.allTexts().contains("正在刷新..."))
        waitFor { !refresh.allTexts().contains("正在刷新...") }
        assertEquals("网络请求失败，请稍后重试", ShadowToast.getTextOfLatestToast())

        // With failures off, a pull down reloads the first page of ten and the header clears.
        StubServer.failing()
        pullDown(refresh, rcv)
        waitFor { rcv.adapter!!.itemCount == 10 && !refresh.allTexts().contains("正在刷新...") }

        StubServer.failing("customer/order/index")
        pullUp(refresh, rcv)
        waitFor { !refresh.allTexts().contains("正在加载...") }
        StubServer.failing() // the failed page comes next
        pullUp(refresh, rcv)
        // The pull after a failed load-more asks for the same page again, which now adds the
        // eleventh order.
        waitFor { rcv.adapter!!.itemCount == 11 }
    }
}

/**
 * Each test gets a fresh application, so this reads it anew on every access.
 */
internal val app get() = RuntimeEnvironment.getApplication()

/** Any screen to start others from, as a user is always on one. */
internal fun host(): Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

/** Opens the Mine tab, taps [id] there and gives the Intent that starts; MainActivity is closed then (its cart observers would outlive the test). */
internal fun tapOnMineTab(id: Int): Intent {
    // The controller is kept so the activity can be taken through pause, stop and destroy after
    // the click.
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val main = controller.get()
    main.tabLayout.currentTab = 4
    waitFor { main.supportFragmentManager.fragments.any { it is MineNewFragment && it.isVisible } }
    main.findViewById<View>(id).performClick()
    // The intent is read before the destroy; `also` then closes MainActivity while still returning
    // the intent.
    return shadowOf(main).nextStartedActivity.also { controller.pause().stop().destroy() }
}

/** Consent given. */
internal fun agreed() {
    // Same preference file and key as MineTest's @Before hook.
    app.getSharedPreferences("Privacy Agreement", Context.MODE_PRIVATE).edit().putBoolean("init", true).commit()
}

/**
 * Saves an address inside the first warehouse, puts [goods] (product name to quantity) in the cart and
 * submits an order, all through the app's own calls.
 */
internal fun placeOrder(token: String, vararg goods: Pair<String, Int>, submit: Boolean = true): SubmitOrderDTO {
    // Fields are positional; the same location as MineTest's orderBody.
    val address = AddressDto("", "王五", 1, "13800090000", "福建省南平市延平区滨江中路", "1号楼", "家", 1, "26.6438", "118.1890", "1")
    // blockingFirst makes the Rx call wait for its first answer, so the address exists before the
    // cart is filled.
    val saved = AddressEditModel().saveAddress(token, address).blockingFirst()
    assertEquals(saved.message, 200, saved.code)
    // Emptied first, so the cart holds only the given goods.
    CartModelNew.removeAll()
    for ((name, num) in goods) {
        // Each product is found by searching its name on page 1 and taking the exact name match;
        // no match throws.
        CartModelNew.setGoodsNum(num, SearchModel().search(name, 1).blockingFirst().data!!.goodsList.first { it.name == name })
    }
    // The cart is pushed to the server before submitting, since the server builds the order from
    // it.
    assertEquals(200, CartModelNew.updateToServer().blockingFirst().code)
    // Without submitting, an empty DTO comes back; its ids are not those of any order.
    if (!submit) return SubmitOrderDTO()
    val addressId = saved.data!!.asJsonObject["addressId"].asLong
    val submitted = OrderModel.submit(addressId, PaymentMethodEnum.WXPAY, 0, null, null).blockingFirst()
    assertEquals(submitted.message, 200, submitted.code)
    return submitted.data!!
}

/** The server's admin call that moves an order on (payment notice, staff). */
internal fun advance(order: SubmitOrderDTO, to: String) {
    // The same admin call as MineTest's pay, checked by finding code 200 in the raw answer.
    val body = """{"order_no":"${order.incrementId}","to":"$to"}""".toRequestBody("application/json".toMediaType())
    val call = Request.Builder().url(System.getProperty("dapei.host") + "/admin/order/advance").post(body).build()
    OkHttpClient().newCall(call).execute().use { val answer = it.body!!.string(); assertTrue(answer, answer.contains("\"code\":200")) }
}

/** The order's details, opened as the lists and the pay screen open them. */
internal fun openDetails(order: SubmitOrderDTO): OrderDetailsActivity {
    val from = host()
    // The activity's own starter puts the id in the intent; the screen is then built from the
    // captured intent.
    OrderDetailsActivity.startActivity(from, order.orderId)
    val details = Robolectric.buildActivity(OrderDetailsActivity::class.java, shadowOf(from).nextStartedActivity).setup().get()
    // The order number appears only once the details have loaded from the server.
    waitFor { details.text(R.id.tv_order_id) == order.incrementId }
    return details
}

/**
 * Same helper as View.text in MineTest.kt, for activities.
 */
internal fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

/** Picks [choice] on the option picker shown last and confirms it. */
internal fun pick(choice: String) {
    val root = ShadowDialog.getLatestDialog().window!!.decorView
    // Finds the wheel whose displayed values include the choice and sets it to that index; the
    // confirm button is then clicked.
    val wheel = root.all().filterIsInstance<NumberPicker>().first { it.displayedValues?.contains(choice) == true }
    wheel.value = wheel.displayedValues.indexOf(choice)
    root.all().filterIsInstance<TextView>().first { it.text == "确定" }.performClick()
}

/**
 * Lists the view and then all its descendants, depth first and parents before children.
 */
internal fun View.all(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: emptyList())

internal fun RecyclerView.measureAndLayout() {
    // A fixed 1080×1920 size lets the list lay out rows without a real window.
    measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
    layout(0, 0, 1080, 1920)
}

/**
 * Scrolls [list] to its end and pulls [refresh] up, as a finger asks for the next page. Rows change
 * height as their images arrive, so the end must hold once the list has settled (and the last load
 * has sprung back).
 */
internal fun pullUp(refresh: ViewGroup, list: RecyclerView) {
    // Scrolls 2000 px at a time, idling 600 ms each round, until the list can't scroll further
    // down.
    list.scrollToPosition(list.adapter!!.itemCount - 1)
    waitFor { list.scrollBy(0, 2000); idle(600); !list.canScrollVertically(1) }
    // One downTime for the whole gesture. The events go down near the bottom, 40 px up, then to
    // the top; with a height of 1920, y runs 1910, 1870, 10, 10.
    val t = SystemClock.uptimeMillis()
    val x = refresh.width / 2f
    val bottom = refresh.height - 10f
    for ((action, y) in listOf(MotionEvent.ACTION_DOWN to bottom, MotionEvent.ACTION_MOVE to bottom - 40, MotionEvent.ACTION_MOVE to 10f, MotionEvent.ACTION_UP to 10f)) {
        refresh.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), action, x, y, 0))
    }
}

/** Scrolls [list] to its start and pulls [refresh] down, as a finger asks for the list anew. */
internal fun pullDown(refresh: ViewGroup, list: RecyclerView) {
    // Scrolls up 2000 px at a time until the list can't scroll further up.
    list.scrollToPosition(0)
    waitFor { list.scrollBy(0, -2000); idle(600); !list.canScrollVertically(-1) }
    val t = SystemClock.uptimeMillis()
    val x = refresh.width / 2f
    val bottom = refresh.height - 10f
    // The mirror of pullUp: down near the top, then to 50, then near the bottom; with a height of
    // 1920, y runs 10, 50, 1910, 1910.
    for ((action, y) in listOf(MotionEvent.ACTION_DOWN to 10f, MotionEvent.ACTION_MOVE to 50f, MotionEvent.ACTION_MOVE to bottom, MotionEvent.ACTION_UP to bottom)) {
        refresh.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), action, x, y, 0))
    }
}

/** Lets a debounced view (one click a second) take another click. */
internal fun secondLater() = idle(1100)
