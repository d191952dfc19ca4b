/*
 * Drives MainActivity's cart tab under AppTestRunner against the stub server, with CartFlow
 * holding the steps that the settlement tests share too. Each test logs in and saves a default
 * address through the app's own models, may seed the server's cart directly with CartFlow.api,
 * then opens the cart and waits until the server's answers are bound. It then clicks rows, ticks
 * and dialog buttons, and waits through shown() until the rows match CartModelNew.cartGoodsMap
 * before asserting on totals, the tab badge, toasts and started activities. setUp must run before
 * each test and tearDown after it, because the default time zone is changed process-wide.
 */
package com.priririx.dapei

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.priririx.dapei.activity.address.AddressListModel
import com.priririx.dapei.activity.addressedit.AddressEditModel
import com.priririx.dapei.activity.login.LoginActivity
import com.priririx.dapei.activity.main.MainActivity
import com.priririx.dapei.activity.settlement.SettlementActivity
import com.priririx.dapei.bean.dto.AddressDto
import com.priririx.dapei.common.CartModelNew
import com.priririx.dapei.common.DefaultAddressService
import com.priririx.dapei.common.UserModel
import com.priririx.dapei.fragment.cart.CartFragment
import java.time.Duration
import java.util.TimeZone
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import tech.pririnor.view.NumberButton

/**
 * The very tall window lets both RecyclerViews lay out every row as an attached child; rows()
 * reads only attached children, so a shorter screen would hide lines from guessRow, cartRow and
 * shown.
 */
@RunWith(AppTestRunner::class)
@Config(qualifiers = "w400dp-h4000dp")
class CartTest {

    /**
     * Marks the privacy agreement as accepted and pins the time zone before the activity is built.
     */
    @Before
    fun setUp() = CartFlow.setUp()

    @After
    fun tearDown() = CartFlow.tearDown()

    /**
     * Each test logs in with its own phone number, so one test's server-side cart or address never
     * shows up in another test.
     */
    @Test
    fun cartLinesTickingBadgeAndLeavingTheAppReachTheServer() {
        CartFlow.logInWithAddress("13800080101")
        val (ctl, cart) = CartFlow.openCart()
        val main = ctl.get()
        // Adding from the "guess you like" row three times puts 3 apples in the cart; the 29.70
        // total below means 9.90 each.
        repeat(3) { CartFlow.plus(CartFlow.guessRow(cart, "红富士苹果")) }
        CartFlow.shown(cart)
        assertEquals("3", CartFlow.cartRow(cart, "红富士苹果").findViewById<NumberButton>(R.id.rob).numView())
        assertEquals("29.70", cart.text(R.id.tv_total_price))
        assertEquals("结算", cart.text(R.id.tv_check))
        assertEquals("3", main.tabLayout.getMsgView(3).text.toString())
        assertTrue(CartFlow.selectAll(cart).isSelected)

        // With the only line unticked, nothing counts toward the minimum order, so the check
        // button shows the threshold text, stops being clickable and the badge hides.
        CartFlow.tick(cart, "红富士苹果") // off
        assertEquals("满20.00元起送", cart.text(R.id.tv_check))
        assertFalse(cart.requireView().findViewById<View>(R.id.tv_check).isClickable)
        assertEquals(View.GONE, main.tabLayout.getMsgView(3).visibility)
        CartFlow.tick(cart, "红富士苹果") // on again

        // Polls the server's own view of the cart until the 3 ticked apples are reflected there.
        ctl.pause().stop() // leaving the app sends the changed cart
        waitFor { CartFlow.serverCart().get("activeAmount").asString == "29.70" }
        ctl.start().resume()
        cart.requireView().findViewById<View>(R.id.tv_check).performClick()
        val next = CartFlow.nextStarted(main)
        assertEquals(SettlementActivity::class.java.name, next.component!!.className)
    }

    @Test
    fun reloadedCartShowsServerPricesAndTicks() {
        CartFlow.logInWithAddress("13800080102")
        // Seeds the server with 2 of product 103 ticked and 3 of product 109 unticked, before the
        // screen exists.
        CartFlow.api("api/app/cart/cartUpdateAll",
            """{"items":[{"productId":"103","num":2,"active":1},{"productId":"109","num":3,"active":0}]}""")
        val (ctl, cart) = CartFlow.openCart()
        assertTrue(cart.requireView().allTexts().contains("16.90")) // the special price the server charges
        // Only the ticked line counts: 2 × 16.90 = 33.80.
        assertEquals("33.80", cart.text(R.id.tv_total_price))
        assertEquals("2", ctl.get().tabLayout.getMsgView(3).text.toString())
        assertFalse(CartFlow.selectAll(cart).isSelected)
        assertFalse(CartFlow.cartRow(cart, "上海青").findViewById<View>(R.id.iv_check).isSelected)

        CartFlow.tick(cart, "上海青")
        // Ticking the second line adds 42.50 − 33.80 = 8.70 for its 3 units; with every line
        // ticked, select-all turns on.
        assertEquals("42.50", cart.text(R.id.tv_total_price))
        assertTrue(CartFlow.selectAll(cart).isSelected)
    }

    @Test
    fun removingLinesUpdatesTotalsAndBadge() {
        CartFlow.logInWithAddress("13800080103")
        CartFlow.api("api/app/cart/cartUpdateAll",
            """{"items":[{"productId":"101","num":1,"active":1},{"productId":"105","num":2,"active":1},{"productId":"117","num":1,"active":1}]}""")
        val (ctl, cart) = CartFlow.openCart()
        // The three seeded lines total 36.60. The steps below take off the apple line (9.90,
        // leaving 26.70), then the milk line (14.90, leaving 11.80), and finally empty the cart.
        assertEquals("36.60", cart.text(R.id.tv_total_price))

        // Stepping a quantity of 1 down opens a confirm dialog instead of removing the line
        // straight away.
        CartFlow.minus(CartFlow.cartRow(cart, "红富士苹果")) // down to 0 asks first
        CartFlow.dialogButton(AlertDialog.BUTTON_NEGATIVE) // "确认"
        CartFlow.shown(cart)
        assertFalse(cart.requireView().allTexts().contains("红富士苹果[约1kg]"))
        assertEquals("26.70", cart.text(R.id.tv_total_price))

        // A long press on the row's details area asks to delete the whole line, whatever its
        // quantity.
        CartFlow.cartRow(cart, "鲜牛奶").findViewById<View>(R.id.v_details).performLongClick()
        assertEquals("是否删除鲜牛奶", CartFlow.latestDialogTitle())
        CartFlow.dialogButton(AlertDialog.BUTTON_POSITIVE) // "删除"
        CartFlow.shown(cart)
        assertFalse(cart.requireView().allTexts().contains("鲜牛奶[1瓶]"))
        assertEquals("11.80", cart.text(R.id.tv_total_price))
        assertEquals("2", ctl.get().tabLayout.getMsgView(3).text.toString())

        // Clearing the cart empties it, so the badge hides and the button falls back to the
        // minimum-order text.
        cart.requireView().findViewById<View>(R.id.tvRemoveAll).performClick()
        CartFlow.dialogButton(AlertDialog.BUTTON_POSITIVE) // "清空"
        CartFlow.shown(cart)
        assertFalse(cart.requireView().allTexts().contains("菲律宾香蕉[约750g]"))
        assertEquals(View.GONE, ctl.get().tabLayout.getMsgView(3).visibility)
        assertEquals("满20.00元起送", cart.text(R.id.tv_check))
    }

    @Test
    fun quantityStaysWithinLimitStockAndOneNewcomerProduct() {
        CartFlow.logInWithAddress("13800080104")
        // another device left more cake in the cart than the warehouse holds (8)
        CartFlow.api("api/app/cart/cartUpdateAll", """{"items":[{"productId":"120","num":10,"active":1}]}""")
        val (ctl, cart) = CartFlow.openCart()
        // The app lowers the seeded 10 to the warehouse stock of 8, which lands asynchronously,
        // hence the wait.
        waitFor { CartFlow.cartRow(cart, "芝士蛋糕").findViewById<NumberButton>(R.id.rob).numView() == "8" } // lowered to the stock
        assertTrue(cart.requireView().allTexts().contains("库存8件"))

        val egg = CartFlow.guessRow(cart, "新人专享土鸡蛋")
        // Two clicks on the newcomer egg leave it at 1, and seven on the ribs leave them at 5, as
        // the assertions below check: the app caps each.
        repeat(2) { CartFlow.plus(egg) }
        val ribs = CartFlow.guessRow(cart, "猪肋排")
        repeat(7) { CartFlow.plus(ribs) }
        CartFlow.shown(cart)
        assertEquals("1", CartFlow.cartRow(cart, "新人专享土鸡蛋").findViewById<NumberButton>(R.id.rob).numView())
        assertEquals("5", CartFlow.cartRow(cart, "猪肋排").findViewById<NumberButton>(R.id.rob).numView())
        assertEquals(View.VISIBLE, CartFlow.cartRow(cart, "新人专享土鸡蛋").findViewById<View>(R.id.tvNewerLimitIcon).visibility)

        // another device raised the ribs to 6: the reloaded lines carry no limit, the server keeps it on settling
        CartFlow.api("api/app/cart/cartUpdateAll", """{"items":[{"productId":"113","num":6,"active":1}]}""")
        DefaultAddressService.save(RuntimeEnvironment.getApplication(), DefaultAddressService.get()!!) // reloads the cart
        // the reloaded rows are bound off the main thread: until then the row may not be there
        waitFor { runCatching { CartFlow.cartRow(cart, "猪肋排").findViewById<NumberButton>(R.id.rob).numView() == "6" }.getOrDefault(false) }
        // Settling with 6 ribs is refused by the server with a toast, and no next screen opens.
        cart.requireView().findViewById<View>(R.id.tv_check).performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "猪肋排每单限购5件" }
        assertNull(shadowOf(ctl.get()).nextStartedActivity)
    }

    @Test
    fun linesGoneFromTheCartAreForgotten() {
        CartFlow.logInWithAddress("13800080105")
        CartFlow.api("api/app/cart/cartUpdateAll",
            """{"items":[{"productId":"101","num":1,"active":1},{"productId":"117","num":1,"active":1}]}""")
        val (_, cart) = CartFlow.openCart()
        CartFlow.plus(CartFlow.guessRow(cart, "新人专享土鸡蛋"))
        CartFlow.shown(cart)
        // Deleting the newcomer product has to clear CartModelNew.newerGoodsId, or another
        // newcomer product could not be added.
        CartFlow.cartRow(cart, "新人专享土鸡蛋").findViewById<View>(R.id.v_details).performLongClick()
        CartFlow.dialogButton(AlertDialog.BUTTON_POSITIVE) // "删除"
        CartFlow.shown(cart)
        assertNull(CartModelNew.newerGoodsId) // the newcomer slot is free again

        // another device took the milk out: the reloaded cart tells of it, and holds nothing to send
        CartFlow.api("api/app/cart/cartUpdateAll", """{"items":[{"productId":"101","num":1,"active":1}]}""")
        DefaultAddressService.save(RuntimeEnvironment.getApplication(), DefaultAddressService.get()!!) // reloads the cart
        waitFor {
            (ShadowDialog.getLatestDialog() as? AlertDialog)?.findViewById<TextView>(android.R.id.message)?.text == "购物车商品价格或库存改变"
        }
        // After the reload only product 101 is left in the local map, and the change flag stays
        // false, so leaving the app sends nothing.
        assertEquals(listOf("101"), CartModelNew.cartGoodsMap.keys.toList())
        assertFalse(CartModelNew.isCartChanged)
    }

    @Test
    fun loggedOutCartLeadsToLogin() {
        // Starts the test logged out; without a token, adding, checking out and picking an address
        // each start LoginActivity.
        UserModel.clearToken(RuntimeEnvironment.getApplication())
        val (ctl, cart) = CartFlow.openCart()
        CartFlow.plus(CartFlow.guessRow(cart, "红富士苹果"))
        assertEquals(LoginActivity::class.java.name, CartFlow.nextStarted(ctl.get()).component!!.className)
        cart.requireView().findViewById<View>(R.id.tv_check).performClick()
        assertEquals(LoginActivity::class.java.name, CartFlow.nextStarted(ctl.get()).component!!.className)
        cart.requireView().findViewById<View>(R.id.tv_address).performClick()
        assertEquals(LoginActivity::class.java.name, CartFlow.nextStarted(ctl.get()).component!!.className)
    }

    /**
     * Reads a TextView of the fragment's view as a plain string.
     */
    private fun CartFragment.text(id: Int) = requireView().findViewById<TextView>(id).text.toString()

    /**
     * NumberButton's middle child shows the quantity; stepper() uses child 0 as minus and child 2
     * as plus.
     */
    private fun NumberButton.numView() = (getChildAt(1) as TextView).text.toString()
}

/** Steps shared by the cart and settlement tests. */
internal object CartFlow {

    /**
     * Read on every use, since Robolectric creates a new application for each test.
     */
    val app: Context get() = RuntimeEnvironment.getApplication()
    /**
     * The default time zone from before setUp, put back by tearDown.
     */
    private var zone: TimeZone? = null

    fun setUp() {
        // commit() writes the flag synchronously, so it is already stored when MainActivity is
        // built afterwards.
        app.getSharedPreferences("Privacy Agreement", Context.MODE_PRIVATE).edit().putBoolean("init", true).commit()
        zone = TimeZone.getDefault()
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai")) // the shop's phones are in China
    }

    fun tearDown() {
        // Restores the zone only if setUp saved one.
        zone?.let { TimeZone.setDefault(it) }
    }

    /**
     * Moves only the looper's clock, unlike the file-level idle(ms), which also sleeps; inside
     * CartFlow this one shadows it.
     */
    fun idle(ms: Long = 300) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Logs in and gives the user a default address inside warehouse 1's area, through the app's own calls. */
    fun logInWithAddress(phone: String): AddressDto {
        val token = logIn(phone)
        // Saves an address at fixed coordinates through the same model the address screen uses;
        // the blockingFirst call waits for the server's envelope.
        val saved = AddressEditModel().saveAddress(app, AddressDto("0", "李四", 2, phone, "延平滨江花园(3号楼)", "2单元101", "家", 1,
            "26.6438", "118.1890", "1")).blockingFirst()
        // The server's message becomes the failure text if the code is not 200.
        assertEquals(saved.message, 200, saved.code)
        // Takes the first address the server lists for this token, i.e. the one just saved, with
        // its server-assigned id.
        val address = AddressListModel().getAddress(token).blockingFirst().data!!.first()
        DefaultAddressService.save(app, address, true)
        // Lets the main looper deliver what saving the default address posted.
        idle()
        return address
    }

    /** Opens the cart tab and waits for the cart (when logged in) and "guess you like" to come from the server. */
    fun openCart(): Pair<ActivityController<MainActivity>, CartFragment> {
        // Kept by identity: a logged-in load is known to have landed once cartInfo is a different
        // object.
        val before = CartModelNew.cartInfo
        val ctl = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Tab 3 is the cart tab; the same index is used for the badge via getMsgView(3).
        ctl.get().tabLayout.currentTab = 3
        var cart: CartFragment? = null
        // The fragment is attached asynchronously, so the loop polls for a visible CartFragment.
        waitFor { cart = ctl.get().supportFragmentManager.fragments.filterIsInstance<CartFragment>().firstOrNull { it.isVisible }; cart != null }
        // Logged out, there is no cart load to wait for, only the recommendations; the open_button
        // check makes sure guess rows are actually bound, not just the heading.
        waitFor {
            (!UserModel.isLogin() || CartModelNew.cartInfo !== before) && // each load brings a new CartInfoDTO
                cart!!.requireView().allTexts().contains("猜你喜欢") && rows(cart!!).any { it.findViewById<View>(R.id.open_button) != null }
        }
        Thread.sleep(300) // loads asked for earlier (on logging in) land too
        shown(cart!!)
        return ctl to cart!!
    }

    /**
     * Cart lines come from the outer list and recommendations from the nested rcv_guess list; both
     * are read child by child, so only laid-out rows count.
     */
    private fun rows(cart: CartFragment): List<View> {
        val list = cart.requireView().findViewById<RecyclerView>(R.id.rcv)
        val guess = list.findViewById<RecyclerView>(R.id.rcv_guess)
        return (0 until list.childCount).map { list.getChildAt(it) } + (0 until guess.childCount).map { guess.getChildAt(it) }
    }

    /** Waits until the rows show the lines as the cart holds them: each bind finishes off the main thread. */
    fun shown(cart: CartFragment) = waitFor {
        // Compares the screen with the model: the number of rows that have a stepper must equal
        // the number of lines, and each line needs a row with title "name[unit]", its quantity and
        // a tick matching active == 1.
        val lines = CartModelNew.cartGoodsMap.values.toList()
        val shown = rows(cart).filter { it.findViewById<View>(R.id.rob) != null }
        shown.size == lines.size && lines.all { line ->
            shown.any {
                it.findViewById<TextView>(R.id.tv_title).text == "${line.name}[${line.unit}]" &&
                    (it.findViewById<NumberButton>(R.id.rob).getChildAt(1) as TextView).text == line.num.toString() &&
                    it.findViewById<View>(R.id.iv_check).isSelected == (line.active == 1)
            }
        }
    }

    /**
     * Guess rows are told apart by open_button and matched on the exact title.
     */
    fun guessRow(cart: CartFragment, name: String): View =
        rows(cart).first { it.findViewById<View>(R.id.open_button) != null && it.findViewById<TextView>(R.id.tv_title).text == name }

    /**
     * Cart rows are told apart by rob and matched on the title prefix, since their titles carry
     * the unit in brackets.
     */
    fun cartRow(cart: CartFragment, name: String): View =
        rows(cart).first { it.findViewById<View>(R.id.rob) != null && it.findViewById<TextView>(R.id.tv_title).text.startsWith("$name[") }

    /**
     * Cart rows have a NumberButton and guess rows an open_button; both keep minus at child 0 and
     * plus at child 2.
     */
    private fun stepper(row: View) = (row.findViewById<NumberButton>(R.id.rob) ?: row.findViewById(R.id.open_button))

    fun plus(row: View) {
        stepper(row).getChildAt(2).performClick()
        // A short looper turn lets the click's posted work run before the next step.
        idle(100)
    }

    fun minus(row: View) {
        stepper(row).getChildAt(0).performClick()
        idle(100)
    }

    fun tick(cart: CartFragment, name: String) {
        // v_check is the row's tick area; shown() then waits until the model's active flag and the
        // row agree.
        cartRow(cart, name).findViewById<View>(R.id.v_check).performClick()
        shown(cart)
    }

    /** A finger's tap: unlike performClick, it does nothing on a view that is not clickable. */
    fun tap(v: View) {
        // Both events share one down time, with the up 20 ms later at (1, 1) inside the view, so a
        // clickable view takes it as a tap.
        val t = SystemClock.uptimeMillis()
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 1f, 1f, 0))
        idle()
    }

    /** The select-all tick of the bottom bar (the rows have their own iv_check). */
    fun selectAll(cart: CartFragment): View =
        (cart.requireView().findViewById<View>(R.id.tvRemoveAll).parent as android.view.ViewGroup).findViewById(R.id.iv_check)

    fun latestDialogTitle(): String? {
        // Throws ClassCastException if the latest dialog is not an AppCompat AlertDialog.
        val d = ShadowDialog.getLatestDialog() as AlertDialog
        return d.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text?.toString()
    }

    fun dialogButton(which: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(which).performClick()
        idle()
    }

    /** The next activity started (the record is the app's, whichever screen started it). */
    fun nextStarted(from: android.app.Activity): Intent {
        // Each poll takes an intent off the shadow's queue, so a later call sees the next one, not
        // the same again.
        var next: Intent? = null
        waitFor { next = shadowOf(from).nextStartedActivity; next != null }
        return next!!
    }

    /** The next started activity of that class, skipping others. */
    fun nextStarted(from: android.app.Activity, kind: Class<*>): Intent {
        var next: Intent? = null
        // Intents of other classes are popped and dropped while polling, so they are gone for any
        // later nextStarted.
        waitFor { val n = shadowOf(from).nextStartedActivity; if (n?.component?.className == kind.name) next = n; next != null }
        return next!!
    }

    /** A call to the server as the app's account makes it (plain JSON), answering the envelope's data. */
    fun api(path: String, json: String = "{}", token: String = UserModel.token): JsonObject {
        // Sends the same headers the app sends: the user's token and warehouse 1, whose area
        // logInWithAddress uses.
        val request = Request.Builder().url(System.getProperty("dapei.host") + "/" + path)
            .header("access-token", token).header("warehouse-id", "1")
            .post(json.toRequestBody("application/json".toMediaType())).build()
        // Runs synchronously on the calling thread; an empty body throws through body!!.
        val answer = JsonParser.parseString(OkHttpClient().newCall(request).execute().body!!.string()).asJsonObject
        // Returns the envelope's data object, or the whole envelope when data is not an object,
        // e.g. null.
        return answer.get("data").let { if (it.isJsonObject) it.asJsonObject else answer }
    }

    /**
     * The Alipay SDK refuses ("重复请求") a call within 3 s of its last one, timed by SystemClock and kept in a
     * static field; Robolectric starts SystemClock afresh for every test, so a call made in an earlier test
     * would look recent: forget it.
     */
    fun forgetLastAlipayCall() =
        Class.forName("com.alipay.sdk.m.u.b").getDeclaredField("b").apply { isAccessible = true }.setLong(null, -10_000L)

    /**
     * The server's cart for the logged-in token, read straight from the server and not from the
     * app's model.
     */
    fun serverCart(): JsonObject = api("api/app/cart/getCartInfo")
}
