/*
 * Drives the catalogue screens end to end under Robolectric against a stub server: the category
 * tab, second-category lists with sorting, paging and the floating cart, the discover topics,
 * search with its history, goods details and the coupon goods list. Each test builds MainActivity
 * or another entry screen, acts on real views through clicks and synthetic touch drags, and polls
 * with waitFor until asynchronous loads show. A screen opened by a click is rebuilt by start from
 * the intent the previous activity recorded, so each step needs the step before it to have started
 * exactly that activity. Tests switch server failures on with StubServer.failing(path) and off
 * again with StubServer.failing().
 */
package com.priririx.dapei

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.os.Parcel
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.flyco.tablayout.CommonTabLayout
import com.priririx.dapei.activity.categorysecond.SecondCategoryActivity
import com.priririx.dapei.activity.gooddetail.GoodsDetailsActivity
import com.priririx.dapei.activity.goodslist.GoodsListActivity
import com.priririx.dapei.activity.login.LoginActivity
import com.priririx.dapei.activity.main.MainActivity
import com.priririx.dapei.activity.recommenddetails.RecommendDetailsActivity
import com.priririx.dapei.activity.search.SearchActivity
import com.priririx.dapei.activity.search.SearchModel
import com.priririx.dapei.activity.search.result.SearchResultActivity
import com.priririx.dapei.common.CartModelNew
import com.priririx.dapei.fragment.categoryfirst.CategoryFragment
import com.priririx.dapei.fragment.find.FindFragment
import java.time.Duration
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
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import stubs.server.StubServer
import tech.pririnor.view.NumberButton

/**
 * Every test begins as a guest who has already accepted the privacy agreement, because freshGuest
 * stores that flag before each one.
 */
@RunWith(AppTestRunner::class)
class CatalogTest {

    /**
     * A getter, so each test reads the application Robolectric created for that test rather than
     * one captured earlier.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun freshGuest() {
        // commit writes synchronously, so the flag is stored before any activity in the test is
        // built.
        app.getSharedPreferences("Privacy Agreement", Context.MODE_PRIVATE).edit().putBoolean("init", true).commit()
    }

    // ---------------------------------------------------------------- category

    @Test
    fun categoryTabShowsThreeLevelsAndOpensSecondCategory() {
        // openTab switches the main tab to index 1 and returns once the CategoryFragment is
        // visible.
        val (main, category) = openTab(1, CategoryFragment::class.java)
        val first = category.firstCategory
        // Waits on both lists, because four first-level titles alone do not show that the first
        // category's second level has arrived.
        waitFor { first.titles(R.id.tv).size == 4 && category.secondCategory.titles(R.id.tv).contains("时令水果") }
        assertEquals(listOf("新鲜水果", "蔬菜菌菇", "肉禽蛋品", "乳品烘焙"), first.titles(R.id.tv))
        // Clicking the second top category replaces the second level with that category's
        // children.
        first.rows()[1].performClick()
        waitFor { category.secondCategory.titles(R.id.tv) == listOf("叶菜菌菇", "根茎调味") }
        // Takes the third-level grid nested in the second-level row with that name; clicking its
        // second entry starts SecondCategoryActivity.
        val third = thirdLevel(category, "叶菜菌菇")
        assertEquals(listOf("叶菜", "菌菇"), third.titles(R.id.tv))
        third.rows()[1].performClick()

        // The new screen shows the third-level siblings as tabs with the clicked one, index 1,
        // selected, and the second-level name as its toolbar title.
        val second = start<SecondCategoryActivity>(main)
        val tab = second.findViewById<CommonTabLayout>(R.id.tab)
        assertEquals(listOf("叶菜", "菌菇"), (0 until tab.tabCount).map { tab.getTitleView(it).text.toString() })
        assertEquals(1, tab.currentTab)
        assertEquals("叶菜菌菇", second.findViewById<View>(R.id.layout_toolbar).findViewById<TextView>(R.id.tv_title).text)
        // The selected tab's goods arrive asynchronously, after the tabs are already in place.
        waitFor { second.goods() == listOf("鲜香菇") }
    }

    @Test
    fun secondCategorySortsThroughThePopupAndKeepsTheSortOnTabs() {
        // Opens the second third-level entry under that name; the same two goods come back in
        // every order below, so only their order changes.
        val second = openSecondCategory("时令水果", 1) // 柑橘橙柚
        waitFor { second.goods() == listOf("赣南脐橙", "琯溪蜜柚") } // catalogue order
        second.sortBy(R.id.tv_sort_price_lowest)
        waitFor { second.goods() == listOf("琯溪蜜柚", "赣南脐橙") } // 9.90 before the special 16.90
        second.sortBy(R.id.tv_sort_price_highest)
        waitFor { second.goods() == listOf("赣南脐橙", "琯溪蜜柚") }
        // select clicks the tab's clickable ancestor; the list reloads for the other tab with the
        // high-to-low sort still applied.
        second.findViewById<CommonTabLayout>(R.id.tab).select(0) // 苹果梨, still high to low
        waitFor { second.goods() == listOf("库尔勒香梨", "红富士苹果") }
        // tv_sort_ai goes back to catalogue order, which reverses the pair again.
        second.sortBy(R.id.tv_sort_ai)
        waitFor { second.goods() == listOf("红富士苹果", "库尔勒香梨") }
    }

    @Test
    fun secondCategoryLoadMoreThatFailsStopsItsSpinner() {
        val second = openSecondCategory("时令水果", 1)
        waitFor { second.goods().size == 2 }
        val refresh = second.findViewById<View>(R.id.mFilterContentView)
        // Only the category product call fails, so the pull up is the one request that errors.
        StubServer.failing("product/category/product")
        pull(refresh, second.findViewById(R.id.rcv), down = false)
        // Read right after the drag, before the looper runs the failed request.
        assertEquals("Loading", refresh.refreshState())
        waitFor { refresh.refreshState() == "None" }
        assertEquals(listOf("赣南脐橙", "琯溪蜜柚"), second.goods())
        // Failures off again; a new sort still reloads the list, showing the failed page left the
        // screen working.
        StubServer.failing()
        second.sortBy(R.id.tv_sort_price_lowest) // and the list goes on
        waitFor { second.goods() == listOf("琯溪蜜柚", "赣南脐橙") }
    }

    @Test
    fun secondCategoryAddButtonsFillTheFloatingCart() {
        val second = openSecondCategory("时令水果", 0)
        waitFor { second.goods().size == 2 }
        val list = second.findViewById<RecyclerView>(R.id.rcv)
        // tapText clicks the visible "+" inside the first row; for a guest this starts
        // LoginActivity and the row's count stays 0.
        list.rows()[0].tapText("+") // a guest is sent to log in
        assertEquals(LoginActivity::class.java.name, shadowOf(second).nextStartedActivity.component!!.className)
        assertEquals(0, list.rows()[0].findViewById<NumberButton>(R.id.rob).num)

        // Once logged in and the cart has loaded, the badge counts what is added: one for the
        // first row, then two for the second, 3 in total, 2 of them goods 102.
        logInAndLetTheCartLoad("13800060001")
        val badge = second.findViewById<TextView>(R.id.tv_cart_total_num)
        list.rows()[0].tapText("+")
        waitFor { badge.visibility == View.VISIBLE && badge.text == "1" }
        list.rows()[1].tapText("+")
        list.rows()[1].tapText("+")
        waitFor { badge.text == "3" }
        assertEquals(2, CartModelNew.getGoodsNum("102"))
        // The floating cart opens MainActivity with isToCart set rather than a cart screen of its
        // own.
        second.findViewById<View>(R.id.v_cart).performClick()
        val toCart = shadowOf(second).nextStartedActivity
        assertEquals(MainActivity::class.java.name, toCart.component!!.className)
        assertTrue(toCart.getBooleanExtra("isToCart", false))
    }

    // ---------------------------------------------------------------- discover

    @Test
    fun discoverTabPagesTopicsFromPageZeroAndOpensTheirGoods() {
        // Tab 2 holds FindFragment; its first page lists four topics.
        val (main, find) = openTab(2, FindFragment::class.java)
        val topics = find.getRcv()
        waitFor { topics.titles().size == 4 }
        assertEquals(listOf("应季鲜果 每日直送", "进口水果 漂洋而来", "一口清爽 叶菜菌菇", "冷鲜猪肉 放心吃"), topics.titles())
        // A pull up loads the next page, adding two topics for six in all.
        pull(find.getRefreshLayout(), topics, down = false)
        waitFor { topics.titles().size == 6 }
        assertEquals("早餐吐司 下午茶蛋糕", topics.titles()[5])
        // After the pull down resets to four, the next pull up has to ask for page 1 again rather
        // than page 2.
        pull(find.getRefreshLayout(), topics, down = true) // back to page 0, then page 1 again
        waitFor { topics.titles().size == 4 }
        pull(find.getRefreshLayout(), topics, down = false)
        waitFor { topics.titles().size == 6 }

        // Clicking a topic opens RecommendDetailsActivity with the topic's title in its toolbar
        // and the topic's goods below.
        topics.rows()[0].performClick()
        val details = start<RecommendDetailsActivity>(main)
        assertEquals("应季鲜果 每日直送", details.findViewById<TextView>(R.id.tv_toolbar_title).text)
        val goods = details.findViewById<RecyclerView>(R.id.rcv)
        waitFor { goods.titles() == listOf("赣南脐橙", "红富士苹果", "库尔勒香梨", "琯溪蜜柚") } // by sales
    }

    @Test
    fun discoverKeepsItsTopicsWhenTheServerFailsAndAsksForAFailedPageAgain() {
        val (_, find) = openTab(2, FindFragment::class.java)
        val topics = find.getRcv()
        val refresh = find.getRefreshLayout()
        waitFor { topics.titles().size == 4 }
        // Only discover calls fail; the loop checks a refresh (down) and then a load-more (up) the
        // same way.
        StubServer.failing("home/discover")
        for (down in listOf(true, false)) {
            pull(refresh, topics, down)
            // The spinner state is read before the looper runs the request, so it still shows
            // which action started.
            assertEquals(if (down) "Refreshing" else "Loading", refresh.refreshState())
            waitFor { refresh.refreshState() == "None" }
            assertEquals(4, topics.titles().size)
        }
        // With failures off, the next pull up still asks for the page that failed, bringing the
        // count to six.
        StubServer.failing()
        pull(refresh, topics, down = false) // page 1 again
        waitFor { topics.titles().size == 6 }
    }

    @Test
    fun topicGoodsKeepOneCartObserverARowAcrossRefreshes() {
        val (main, find) = openTab(2, FindFragment::class.java)
        val topics = find.getRcv()
        waitFor { topics.titles().size == 4 }
        topics.rows()[0].performClick()
        val details = start<RecommendDetailsActivity>(main)
        val goods = details.findViewById<RecyclerView>(R.id.rcv)
        val refresh = details.findViewById<View>(R.id.layout_refresh)
        waitFor { goods.titles().size == 4 }
        // One refresh: pull down, then wait until the spinner is idle and all four goods are bound
        // again.
        fun refreshed() {
            pull(refresh, goods, down = true)
            waitFor { refresh.refreshState() == "None" && goods.titles().size == 4 }
        }
        // The first refresh runs before the baseline is taken, so whatever it registers is already
        // counted.
        refreshed()
        val observers = cartObservers()
        repeat(3) { refreshed() }
        // The count that cartObservers() returns must not grow over three more refreshes, so
        // rebinding rows must not add observers.
        assertEquals(observers, cartObservers())
    }

    // ---------------------------------------------------------------- search

    @Test
    fun searchShowsHotWordsAndPagesTheMatches() {
        val (main, category) = openTab(1, CategoryFragment::class.java)
        // The search icon on the category tab opens SearchActivity.
        category.requireView().findViewById<View>(R.id.iv_search).performClick()
        val search = start<SearchActivity>(main)
        val hot = search.findViewById<RecyclerView>(R.id.rcv_hot)
        waitFor { hot.rows().size == 6 }
        assertEquals(listOf("苹果", "草莓", "牛奶", "鸡蛋", "榴莲", "吐司"), hot.rows().map { (it as TextView).text.toString() })
        // Clicking a hot word copies it into the search box.
        hot.rows()[1].performClick()
        assertEquals("草莓", search.findViewById<EditText>(R.id.et_search).text.toString())

        // The word is padded with spaces; the result prompt below must show it trimmed.
        search.findViewById<EditText>(R.id.et_search).setText(" 水果 ")
        search.findViewById<View>(R.id.tv_search).performClick()
        var next: Intent? = null
        // The result screen is started asynchronously, so the intent is polled from
        // SearchActivity's shadow.
        waitFor { next = shadowOf(search).nextStartedActivity; next != null }
        // Built directly rather than through start, because start reads nextStartedActivity, which
        // this wait has already consumed.
        val result = Robolectric.buildActivity(SearchResultActivity::class.java, next!!.parcelled()).setup().get()
        assertEquals("水果", result.findViewById<TextView>(R.id.tv_prompt).text)
        // The first page holds six matches; a pull up adds two for eight, a pull down returns to
        // six and paging then starts over.
        assertEquals(listOf("红富士苹果", "库尔勒香梨", "赣南脐橙", "琯溪蜜柚", "菲律宾香蕉", "金枕榴莲"), result.goods())
        val refresh = result.findViewById<View>(R.id.layout_refresh)
        val list = result.findViewById<RecyclerView>(R.id.rcv)
        pull(refresh, list, down = false)
        waitFor { result.goods().size == 8 }
        assertEquals(listOf("智利蓝莓", "丹东草莓"), result.goods().drop(6))
        pull(refresh, list, down = true)
        waitFor { result.goods().size == 6 }
        pull(refresh, list, down = false)
        waitFor { result.goods().size == 8 }
    }

    @Test
    fun searchRefusesBlankWordsShowsNoMatchAndKeepsAndClearsHistory() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        SearchActivity.startActivity(main)
        // SearchActivity.startActivity recorded the intent on main, which start reads back.
        val search = start<SearchActivity>(main)
        search.findViewById<EditText>(R.id.et_search).setText("   ")
        search.findViewById<View>(R.id.tv_search).performClick()
        assertEquals("搜索关键词不能为空", ShadowToast.getTextOfLatestToast())
        // Moves both the looper's clock and real time by 1100 ms, so the next click falls past the
        // one-second gap whichever clock measures it.
        idle(1100); Thread.sleep(1100) // one search click a second

        search.findViewById<EditText>(R.id.et_search).setText("火龙果")
        search.findViewById<View>(R.id.tv_search).performClick()
        // A word with no match only toasts; no result screen is started.
        waitFor { ShadowToast.getTextOfLatestToast() == "搜索结果为空" }
        assertNull(shadowOf(search).nextStartedActivity)

        // the history keeps the ten newest words, a repeated word moves to the front
        val prefs = app.getSharedPreferences("search", Context.MODE_PRIVATE)
        (1..11).forEach { SearchModel().search(prefs, "词$it", 1) }
        // After the eleven searches the oldest, 词1, has been dropped; searching 词5 again moves it
        // from the middle to the front, giving the ten names expected below.
        SearchModel().search(prefs, "词5", 1)
        // also starts SearchActivity from main again before start reads the intent, so the history
        // is loaded fresh from the prefs.
        val again = start<SearchActivity>(main.also { SearchActivity.startActivity(it) })
        val history = again.findViewById<RecyclerView>(R.id.rcv_history)
        val expected = listOf("词5", "词11", "词10", "词9", "词8", "词7", "词6", "词4", "词3", "词2")
        waitFor { history.rows().map { (it as TextView).text.toString() } == expected }
        // The delete icon empties the list at once; a further fresh SearchActivity still shows six
        // hot words but no history, so the clear was stored.
        again.findViewById<View>(R.id.iv_delete).performClick()
        assertEquals(0, history.adapter!!.itemCount)
        val cleared = start<SearchActivity>(main.also { SearchActivity.startActivity(it) })
        waitFor { cleared.findViewById<RecyclerView>(R.id.rcv_hot).adapter!!.itemCount == 6 }
        assertEquals(0, cleared.findViewById<RecyclerView>(R.id.rcv_history).adapter!!.itemCount)
    }

    // ---------------------------------------------------------------- product details

    @Test
    fun detailsFromAListShowImagesPricesAndRecommendations() {
        // Opens the first goods of the first third-level entry and then its details.
        val second = openSecondCategory("时令水果", 0)
        waitFor { second.goods().size == 2 }
        second.findViewById<RecyclerView>(R.id.rcv).rows()[0].performClick()
        val details = start<GoodsDetailsActivity>(second)
        val header = details.headerView[0]
        waitFor { header.text(R.id.tv_title) == "红富士苹果" }
        assertEquals("脆甜多汁 山东烟台产", header.text(R.id.tvDesc))
        // The special price shows bare, the original price with the currency sign, the VIP price
        // with its label.
        assertEquals("9.90", header.text(R.id.tv_special_price))
        assertEquals("￥12.90", header.text(R.id.tv_original_price))
        assertEquals("会员价: ￥8.90", header.text(R.id.tvVipPrice))
        assertEquals(2, header.findViewById<RecyclerView>(R.id.rcv_banner).adapter!!.itemCount)
        // Two banner images, so the indicator starts at 1/2.
        assertEquals("1/2", header.text(R.id.tv_pager_indicator))
        assertEquals(1 + 3, details.findViewById<RecyclerView>(R.id.rcv_details).adapter!!.itemCount) // header + pictures
        assertEquals(listOf("菲律宾香蕉", "赣南脐橙", "智利蓝莓", "库尔勒香梨", "丹东草莓", "琯溪蜜柚"),
            header.findViewById<RecyclerView>(R.id.rcv_recommend).titles(R.id.tv_horizontal_item_title))
        assertEquals(View.GONE, header.findViewById<View>(R.id.tvEmptyStockPrompt).visibility)
    }

    @Test
    fun detailsPriceRules() {
        val pear = openDetails("102") // special price 0.00: the plain price alone
        val header = pear.headerView[0]
        waitFor { header.text(R.id.tv_title) == "库尔勒香梨" }
        // With no special price, the plain price fills the special-price field and the
        // original-price field is left as empty text.
        assertEquals("15.80", header.text(R.id.tv_special_price))
        assertEquals("", header.text(R.id.tv_original_price))
        assertEquals("会员价: ￥13.80", header.text(R.id.tvVipPrice))

        val banana = openDetails("105") // VIP price 0.00: no VIP price
        val bananaHeader = banana.headerView[0]
        waitFor { bananaHeader.text(R.id.tv_title) == "菲律宾香蕉" }
        assertEquals("5.90", bananaHeader.text(R.id.tv_special_price))
        assertEquals("￥7.90", bananaHeader.text(R.id.tv_original_price))
        assertEquals(View.GONE, bananaHeader.findViewById<View>(R.id.groupVipPrice).visibility)
    }

    @Test
    fun detailsAddToCartWithinStockAndPurchaseLimit() {
        val guest = openDetails("106") // 金枕榴莲: stock 12, at most 2 a customer
        waitFor { guest.headerView[0].text(R.id.tv_title) == "金枕榴莲" }
        // As a guest the button changes nothing: the count stays 0 and the cart holds no items.
        guest.headerView[0].tapText("加入购物车")
        assertEquals(0, guest.headerView[0].findViewById<NumberButton>(R.id.rob).num)
        assertEquals(0, CartModelNew.cartInfo.num)

        logInAndLetTheCartLoad("13800060002")
        // Opened from the guest screen, so start reads the intent that screen recorded.
        val durian = openDetails("106", guest)
        val header = durian.headerView[0]
        waitFor { header.text(R.id.tv_title) == "金枕榴莲" }
        // One tap adds one and two "+" taps try for three, but the limit of two holds the count at
        // 2; the bar then shows 158.00, that is 2 × 79.00.
        header.tapText("加入购物车")
        header.tapText("+")
        header.tapText("+")
        assertEquals(2, header.findViewById<NumberButton>(R.id.rob).num)
        assertEquals(2, CartModelNew.getGoodsNum("106"))
        assertEquals("2", durian.findViewById<TextView>(R.id.tv_selected_num).text)
        assertEquals("158.00", durian.findViewById<TextView>(R.id.tv_price).text)
        assertEquals("2", durian.findViewById<TextView>(R.id.tv_cart_total_num).text)

        val eggs = openDetails("116", durian) // a newcomer item: one each
        val eggsHeader = eggs.headerView[0]
        waitFor { eggsHeader.text(R.id.tv_title) == "新人专享土鸡蛋" }
        assertEquals(View.VISIBLE, eggsHeader.findViewById<View>(R.id.tvNewerLimitPrompt).visibility)
        eggsHeader.tapText("加入购物车")
        // The second "+" is refused, leaving one egg and 3 items in all with the two durians.
        eggsHeader.tapText("+")
        assertEquals(1, CartModelNew.getGoodsNum("116"))
        assertEquals(3, CartModelNew.cartInfo.num)
    }

    @Test
    fun detailsShareToWeChatReachesTheSdk() {
        val details = openDetails("101")
        waitFor { details.headerView[0].text(R.id.tv_title) == "红富士苹果" }
        // The share icon opens a popup; clicking the WeChat entry closes it before the request is
        // sent.
        details.findViewById<View>(R.id.iv_share).performClick()
        val popup = shadowOf(app).latestPopupWindow
        assertTrue(popup.isShowing)
        popup.contentView.findViewById<View>(tech.pririnor.common.R.id.v_wechat_session).performClick()
        assertFalse(popup.isShowing)
        // WeChat is not installed here: the SDK turns the request down
        waitFor(20_000) {
            ShadowLog.getLogsForTag("MicroMsg.SDK.WXApiImplV10").any { it.msg.contains("sendReq failed") }
        }
    }

    @Test
    fun detailsShareWithoutItsImageEndsQuietly() {
        // Image requests fail and cached images are forgotten, so the share has to fetch a
        // thumbnail that cannot load.
        StubServer.failing("img/")
        forgetImages()
        val details = openDetails("102") // a thumbnail that no share has loaded before
        waitFor { details.headerView[0].text(R.id.tv_title) == "库尔勒香梨" }
        details.findViewById<View>(R.id.iv_share).performClick()
        val popup = shadowOf(app).latestPopupWindow
        assertTrue(popup.isShowing)
        // The WeChat click runs inside andItsRxTasks; afterwards crashes must hold nothing, so a
        // missing image ends the share without an uncaught error.
        andItsRxTasks { popup.contentView.findViewById<View>(tech.pririnor.common.R.id.v_wechat_session).performClick() }
        assertEquals(emptyList<Throwable>(), crashes.toList())
    }

    // ---------------------------------------------------------------- coupon goods list

    @Test
    fun couponGoodsListOpensWithWhatItsPresenterLoads() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Started with the argument "1"; start below checks the intent names GoodsListActivity.
        GoodsListActivity.startActivity(main, "1")
        val list = start<GoodsListActivity>(main)
        assertEquals("可用商品列表", list.findViewById<View>(R.id.layout_toolbar).findViewById<TextView>(R.id.tv_title).text)
        waitFor { list.findViewById<View>(R.id.tv_cart_total_num).visibility != View.VISIBLE } // the cart is empty
        assertEquals(0, list.findViewById<RecyclerView>(R.id.rcv).adapter!!.itemCount) // its getGoodsList() asks for nothing
    }

    // ---------------------------------------------------------------- helpers

    private fun <T : androidx.fragment.app.Fragment> openTab(i: Int, kind: Class<T>): Pair<MainActivity, T> {
        // Setting currentTab switches the main tab; the fragment is looked up only once it is
        // visible, and first() takes the first instance of that class.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.tabLayout.currentTab = i
        waitFor { main.supportFragmentManager.fragments.any { kind.isInstance(it) && it.isVisible } }
        return main to main.supportFragmentManager.fragments.filterIsInstance(kind).first()
    }

    /** The grid of third-level categories under a second-level one of the category tab. */
    private fun thirdLevel(category: CategoryFragment, secondName: String): RecyclerView =
        category.secondCategory.rows().first { it.text(R.id.tv) == secondName }.findViewById(R.id.rcv_category_third)

    /** The category tab's first top category, then a third-level category under [secondName]. */
    private fun openSecondCategory(secondName: String, third: Int): SecondCategoryActivity {
        val (main, category) = openTab(1, CategoryFragment::class.java)
        waitFor { category.secondCategory.titles(R.id.tv).contains(secondName) }
        // third is a position in the third-level grid; clicking it starts the activity that start
        // then builds.
        thirdLevel(category, secondName).rows()[third].performClick()
        return start(main)
    }

    /**
     * The default builds a fresh MainActivity, so callers that pass no from each start from a new
     * one; passing from reuses a screen already open.
     */
    private fun openDetails(id: String, from: Activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()): GoodsDetailsActivity {
        GoodsDetailsActivity.startActivity(from, id)
        return start(from)
    }

    /** Builds the activity that [from] last started, its intent passed through a Parcel as between processes. */
    private inline fun <reified T : Activity> start(from: Activity): T {
        // Reading nextStartedActivity consumes it, so one started activity can be built once; the
        // assert fails at once if another activity was started.
        val next = shadowOf(from).nextStartedActivity
        assertEquals(T::class.java.name, next.component!!.className)
        return Robolectric.buildActivity(T::class.java, next.parcelled()).setup().get()
    }

    /**
     * Forces the intent and its extras through real marshalling, so an extra that cannot be
     * parcelled fails here; setDataPosition(0) rewinds before reading and the parcel is recycled
     * afterwards.
     */
    private fun Intent.parcelled(): Intent {
        val parcel = Parcel.obtain()
        writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        return Intent.CREATOR.createFromParcel(parcel).also { parcel.recycle() }
    }

    /**
     * Advances the paused main looper's clock by ms and runs what falls due, with no real waiting.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Lays the whole list out at once and returns its rows by position. */
    private fun RecyclerView.rows(): List<View> {
        // An exact 20,000-pixel square leaves room for every row, so each position has a holder;
        // positions with none are skipped.
        val big = View.MeasureSpec.makeMeasureSpec(20_000, View.MeasureSpec.EXACTLY)
        measure(big, big)
        layout(0, 0, 20_000, 20_000)
        return (0 until (adapter?.itemCount ?: 0)).mapNotNull { findViewHolderForAdapterPosition(it)?.itemView }
    }

    /**
     * Rows with no view of that id are dropped, so the list can be shorter than the adapter.
     */
    private fun RecyclerView.titles(id: Int = R.id.tv_title): List<String> = rows().mapNotNull { it.text(id) }

    /** Names of the goods a GoodsListAdapter shows ("name[unit]"). */
    private fun Activity.goods(): List<String> =
        findViewById<RecyclerView>(R.id.rcv).titles().map { it.substringBefore("[") }

    /**
     * Null when the view has no TextView of that id.
     */
    private fun View.text(id: Int): String? = findViewById<TextView>(id)?.text?.toString()

    /** Clicks the visible text view showing [text] under this view. */
    private fun View.tapText(text: String) {
        // Depth-first search that skips invisible subtrees, so a hidden view with the same text is
        // never clicked; when nothing matches, the !! below throws.
        fun find(v: View): View? = when {
            v.visibility != View.VISIBLE -> null
            v is TextView && v.text.toString() == text -> v
            v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
            else -> null
        }
        find(this)!!.performClick()
    }

    private fun CommonTabLayout.select(i: Int) {
        // Starts at the tab's title view and climbs to the first view with a click listener, which
        // is what the tab layout reacts to.
        var v: View = getTitleView(i)
        while (!v.hasOnClickListeners()) v = v.parent as View
        v.performClick()
    }

    /** Picks an entry of the second category's sort popup. */
    private fun SecondCategoryActivity.sortBy(entry: Int) {
        idle(1000) // the last popup has played its exit
        findViewById<View>(R.id.tv_sort).performClick()
        // latestPopupWindow is the popup the sort button just showed, so the entry is looked up in
        // its content.
        val popup = shadowOf(app).latestPopupWindow
        assertTrue(popup.isShowing)
        popup.contentView.findViewById<View>(entry).performClick()
    }

    /** Logs in, then lets the server's carts that the open screens fetch for the new token arrive. */
    private fun logInAndLetTheCartLoad(phone: String) {
        // Cart objects are compared by reference, so a replaced cart counts as new even with equal
        // contents.
        val before = CartModelNew.cartInfo
        logIn(phone)
        // Login replaces the cart object once; the loop then settles again until a whole settle
        // passes with no further replacement, because each open screen may fetch its own cart.
        waitFor { CartModelNew.cartInfo !== before }
        do {
            val last = CartModelNew.cartInfo
            settle()
        } while (CartModelNew.cartInfo !== last)
    }

    /** Runs the main looper for about a second of real time. */
    private fun settle() = repeat(40) { idle(50); Thread.sleep(25) }

    /** Pulls the refresh layout down (refresh) or up (load more) with a finger. */
    private fun pull(refresh: View, list: RecyclerView, down: Boolean) {
        idle(1000) // the last refresh or load has sprung back
        list.rows() // the whole list fits: it cannot scroll either way
        val t = SystemClock.uptimeMillis()
        // Down drags from y 100 to 700, up from 700 to 100; the last point repeats so ACTION_UP
        // lands where the move ended.
        val ys = if (down) listOf(100f, 400f, 700f, 700f) else listOf(700f, 400f, 100f, 100f)
        ys.forEachIndexed { i, y ->
            val action = when (i) { 0 -> MotionEvent.ACTION_DOWN; 3 -> MotionEvent.ACTION_UP; else -> MotionEvent.ACTION_MOVE }
            // Events 10 ms apart, all at x 100, go straight to the refresh layout's onTouchEvent
            // rather than through dispatch.
            refresh.onTouchEvent(MotionEvent.obtain(t, t + i * 10L, action, 100f, y, 0))
        }
    }
}
