/*
 * Robolectric tests of the after-sale return flow, run against the stub server. The flow runs from
 * a delivered order's details to the apply screen, then to the return's details, and to the
 * returns list reached from the Mine tab. Each test logs in with a phone number of its own and
 * builds a delivered two-line order with delivered. It then either applies through the UI or, when
 * only later screens are under test, returns a line directly through OrderModel in
 * returnFirstLine. Screens are chained by building each activity from the intent the previous one
 * started. Server state is moved on with advance between steps.
 */
package com.priririx.dapei

import android.content.Intent
import android.os.Parcel
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.priririx.dapei.activity.main.MainActivity
import com.priririx.dapei.activity.order.back.apply.OrderReturnApplyActivity
import com.priririx.dapei.activity.order.back.detail.OrderReturnDetailsActivity
import com.priririx.dapei.activity.order.back.list.ReturnListActivity
import com.priririx.dapei.activity.order.detail.OrderDetailsActivity
import com.priririx.dapei.bean.dto.OrderDetailsDTO
import com.priririx.dapei.bean.dto.SubmitOrderDTO
import com.priririx.dapei.common.OrderModel
import com.priririx.dapei.config.CommonConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.server.StubServer
import tech.pririnor.view.AddToCartButton

@RunWith(AppTestRunner::class)
class ReturnTest {

    @Before
    fun consented() = agreed()

    @Test
    fun aCompletedOrderAppliesForAReturnOfChosenLinesWithAReason() {
        // Each test here uses a number no other test uses, so one test's orders and returns do not
        // show up in another's lists.
        val token = logIn("13800090011")
        val order = delivered(token)
        val details = openDetails(order)
        // On a delivered order the negative button carries the return action; tapping it starts
        // the apply screen for a result, which applyScreen picks up.
        assertEquals("售后退货", details.text(R.id.tv_negative))
        details.findViewById<View>(R.id.tv_negative).performClick()
        val apply = applyScreen(details)
        // The order reaches the apply screen as an OrderDetailsDTO under the key orderDetails
        // inside the data bundle. After the parcel round trip in applyScreen, its share red packet
        // must still carry its title, description and URL.
        val handed = apply.intent.getBundleExtra("data")!!.getParcelable<OrderDetailsDTO>("orderDetails")!!.shareRedPacket!!
        assertEquals(listOf("下单得红包，和好友一起领", "新鲜好货送到家，快来领红包"), listOf(handed.title, handed.des))
        assertTrue(handed.shareUrl!!.endsWith("/h5/red-packet?order_no=" + order.incrementId))
        val rows = apply.findViewById<RecyclerView>(R.id.rcv_goods_list)
        // The test waits until both lines of the delivered order are bound as rows; the first row
        // holds the 3 mushrooms.
        waitFor { rows.childCount == 2 }
        val mushrooms = rows.getChildAt(0).findViewById<AddToCartButton>(R.id.button_num)
        mushrooms.getChildAt(3).performClick() // "申请退货"
        repeat(3) { mushrooms.getChildAt(2).performClick() } // "+", up to the 3 bought
        // The counter stops at the quantity bought: one from the apply tap plus three taps of +
        // still leaves 3.
        assertEquals(3, mushrooms.num)
        // The refund shown is 3 × 6.80 = 20.40; the same unit price gives the 13.60 for two in the
        // details test.
        assertEquals("20.40", apply.text(R.id.tv_price))

        // The reason comes from a picker opened by tapping the reason field, and pick taps the
        // entry with that text.
        apply.findViewById<View>(R.id.tv_reason).performClick()
        pick("商品质量问题")
        assertEquals("商品质量问题", apply.text(R.id.tv_reason))
        apply.findViewById<View>(R.id.tv_submit).performClick()
        // Submitting sends the return and finishes the screen with a confirming toast and 200 as
        // its result code, not RESULT_OK.
        waitFor { apply.isFinishing }
        assertEquals("退货申请已提交", ShadowToast.getTextOfLatestToast())
        assertEquals(200, shadowOf(apply).resultCode)

        // Rebuilding the details from the same intent reloads the order, whose active button now
        // reads as the way to the return's details.
        val again = Robolectric.buildActivity(OrderDetailsActivity::class.java, details.intent).setup().get()
        waitFor { again.text(R.id.tv_active) == "退货详情" }
    }

    @Test
    fun submittingAsksForAReasonFirstAndRefusesAReturnWithNoLineChosen() {
        val token = logIn("13800090012")
        val details = openDetails(delivered(token))
        details.findViewById<View>(R.id.tv_negative).performClick()
        val apply = applyScreen(details)
        // With no reason set, submit first opens the reason picker. After a reason is picked, the
        // check on chosen lines still rejects the empty selection with a toast, and the screen
        // stays open.
        apply.findViewById<View>(R.id.tv_submit).performClick()
        pick("其他")
        assertEquals("其他", apply.text(R.id.tv_reason))
        assertEquals("未选择退货商品", ShadowToast.getTextOfLatestToast())
        assertTrue(!apply.isFinishing)

        val rows = apply.findViewById<RecyclerView>(R.id.rcv_goods_list)
        waitFor { rows.childCount == 2 }
        val mushrooms = rows.getChildAt(0).findViewById<AddToCartButton>(R.id.button_num)
        mushrooms.getChildAt(3).performClick() // "申请退货": one
        mushrooms.getChildAt(0).performClick() // "-": none again
        // Clearing the old toast means only a toast from the second submit can satisfy the wait
        // below.
        ShadowToast.reset()
        secondLater()
        apply.findViewById<View>(R.id.tv_submit).performClick()
        waitFor { ShadowToast.getLatestToast() != null }
        assertEquals("未选择退货商品", ShadowToast.getTextOfLatestToast())
        assertTrue(!apply.isFinishing)
    }

    @Test
    fun theReturnsDetailsCancelItAndBuyAgain() {
        val token = logIn("13800090013")
        val order = delivered(token)
        // The return is made through OrderModel, so this test starts from an existing return of
        // two mushrooms with the reason 与商品描述不符.
        returnFirstLine(token, order, 2)
        val details = openDetails(order)
        details.findViewById<View>(R.id.tv_active).performClick() // "退货详情"
        // The return details are built from the intent the details screen started, so they get the
        // same extras.
        val back = Robolectric.buildActivity(OrderReturnDetailsActivity::class.java, shadowOf(details).nextStartedActivity).setup().get()
        waitFor { back.text(R.id.tv_order_status) == "退货申请" }
        // Two mushrooms at 6.80 each give the 13.60 shown.
        assertEquals(listOf("与商品描述不符", "2 件", "￥13.60"), listOf(back.text(R.id.tv_reason), back.text(R.id.tv_num), back.text(R.id.tv_price)))
        assertTrue(back.window.decorView.allTexts().contains("鲜香菇"))

        back.findViewById<View>(R.id.tv_negative).performClick() // "客服介入"
        // The customer service button dials CommonConfig.servicePhone through a tel: URI intent.
        assertEquals("tel:" + CommonConfig.servicePhone, shadowOf(back).nextStartedActivity.dataString)
        assertEquals("撤销申请", back.text(R.id.tv_positive))
        back.findViewById<View>(R.id.tv_positive).performClick()
        // Cancelling updates the status text, hides the customer service button and turns the
        // positive button into ordering again.
        waitFor { back.text(R.id.tv_order_status) == "取消撤单" }
        assertEquals("已撤销退货申请", ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, back.findViewById<View>(R.id.tv_negative).visibility)

        secondLater()
        back.findViewById<View>(R.id.tv_positive).performClick() // "再来一单"
        var main: Intent? = null
        // nextStartedActivity is polled because MainActivity may be started after the click
        // returns. Each read takes the intent off the shadow's queue, so it is kept in main as
        // soon as it appears.
        waitFor { main = shadowOf(back).nextStartedActivity; main != null }
        assertEquals(MainActivity::class.java.name, main!!.component!!.className)
    }

    @Test
    fun mineAfterSaleListsTheReturnedOrdersAndADoneReturnShowsRefunded() {
        val token = logIn("13800090014")
        val order = delivered(token)
        returnFirstLine(token, order, 1)
        advance(order, "returned") // staff finish the return
        // tapOnMineTab taps the after-sale entry on the Mine tab and returns the intent it
        // started; the list is built from that intent.
        val list = Robolectric.buildActivity(ReturnListActivity::class.java, tapOnMineTab(R.id.layoutOrderRefund)).setup().get()
        val rcv = list.findViewById<RecyclerView>(R.id.rcv)
        // The list row shows 退货中, while the details opened from it reach 退货/退款成功 below.
        waitFor { rcv.adapter!!.itemCount == 1 && rcv.allTexts().contains("退货中") }

        // Laying out the RecyclerView creates its child views, so getChildAt(0) gives the first
        // row to click.
        rcv.measureAndLayout()
        rcv.getChildAt(0).performClick()
        val details = Robolectric.buildActivity(OrderDetailsActivity::class.java, shadowOf(list).nextStartedActivity).setup().get()
        waitFor { details.text(R.id.tv_active) == "退货详情" }
        details.findViewById<View>(R.id.tv_active).performClick()
        val back = Robolectric.buildActivity(OrderReturnDetailsActivity::class.java, shadowOf(details).nextStartedActivity).setup().get()
        waitFor { back.text(R.id.tv_order_status) == "退货/退款成功" }
        assertEquals("再来一单", back.text(R.id.tv_positive))
    }

    @Test
    fun theAfterSaleListEndsItsSpinnerWhenTheServerFailsAndPagesOn() {
        val token = logIn("13800090015")
        // Eleven one-line orders are each delivered and then returned, one more than the list's
        // first page of 10 holds.
        repeat(11) { // one more than a page, each of little stock
            returnFirstLine(token, placeOrder(token, "上海青" to 7).also { advance(it, "paid"); advance(it, "shipped"); advance(it, "delivered") }, 1)
        }
        val list = Robolectric.buildActivity(ReturnListActivity::class.java).setup().get()
        val rcv = list.findViewById<RecyclerView>(R.id.rcv)
        val refresh = list.findViewById<ViewGroup>(R.id.layout_refresh)
        waitFor { rcv.adapter!!.itemCount == 10 }

        // Requests to customer/order/index now fail, so both the refresh and the next-page load
        // fail; the test checks that each spinner text still goes away.
        StubServer.failing("customer/order/index")
        pullDown(refresh, rcv)
        assertTrue(refresh.allTexts().contains("正在刷新..."))
        waitFor { !refresh.allTexts().contains("正在刷新...") }
        pullUp(refresh, rcv)
        waitFor { !refresh.allTexts().contains("正在加载...") }

        // Clearing the failure lets the retried next-page load succeed and add the eleventh
        // return.
        StubServer.failing() // the failed page comes next
        pullUp(refresh, rcv)
        waitFor { rcv.adapter!!.itemCount == 11 }
        assertTrue(!refresh.allTexts().contains("正在加载..."))
    }

    /** An order of two lines, paid, shipped and received. */
    private fun delivered(token: String): SubmitOrderDTO =
        placeOrder(token, "鲜香菇" to 3, "紫皮大蒜" to 2).also { advance(it, "paid"); advance(it, "shipped"); advance(it, "delivered") }

    /**
     * Builds the apply screen from the intent the details screen started for a result. That intent
     * is first written to a Parcel and read back, so its extras are really marshalled and
     * unmarshalled.
     */
    private fun applyScreen(details: OrderDetailsActivity): OrderReturnApplyActivity {
        val started = shadowOf(details).nextStartedActivityForResult.intent
        val parcel = Parcel.obtain() // the order travels parcelled, as between two screens on a phone
        started.writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        // The app's class loader on the extras lets getParcelable find OrderDetailsDTO in the
        // unparcelled bundle.
        val delivered = Intent.CREATOR.createFromParcel(parcel).apply { setExtrasClassLoader(app.classLoader) }
        return Robolectric.buildActivity(OrderReturnApplyActivity::class.java, delivered).setup().get()
    }

    /** Applies for a return through the app's own call, as the apply screen sends it. */
    private fun returnFirstLine(token: String, order: SubmitOrderDTO, qty: Int) {
        // Reads the order's info to get the item ids, then returns qty units of the first goods
        // line with a fixed reason. If the code is not 200, the assertion shows the server's
        // message.
        val info = OrderModel.getOrderInfo(token, order.orderId!!).blockingFirst().data!!
        val sent = OrderModel.orderReturn(token, info.orderId, "与商品描述不符", listOf(OrderModel.ItemInfo(info.goodsList[0].itemId, qty)))
            .blockingFirst()
        assertEquals(sent.message, 200, sent.code)
    }
}
