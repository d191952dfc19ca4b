/*
 * Exercises the home page under Robolectric against the stub server: the home fragment's tabs, the
 * recommend feed with its banners, menu, sections and paged product grid, the hot, special and new
 * lists, cart buttons and badge, banner destinations, group-buy paging, the splash ad and the sale
 * share. Before each test the privacy flag is set and any saved default address deleted. Helpers
 * reach fragments through MainActivity's fragment managers, scroll a list to its end before
 * dragging the refresh layout with synthetic touches, and drain the application's started intents
 * before a click so the intent awaited afterwards is the one that click started.
 */
package com.priririx.dapei

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.work.WorkManager
import com.flyco.tablayout.CommonTabLayout
import com.priririx.dapei.activity.categorysecond.SecondCategoryActivity
import com.priririx.dapei.activity.gooddetail.GoodsDetailsActivity
import com.priririx.dapei.activity.groupbuyinfolist.GroupBuyInfoListActivity
import com.priririx.dapei.activity.invite.InviteActivity
import com.priririx.dapei.activity.login.LoginActivity
import com.priririx.dapei.activity.main.MainActivity
import com.priririx.dapei.activity.newergift.NewerGiftActivity
import com.priririx.dapei.activity.saleactivity.SaleActivity
import com.priririx.dapei.activity.web.WebActivity
import com.priririx.dapei.adapter.homerecommend.HomeRecommendAdapter
import com.priririx.dapei.adapter.recyclerview.GoodsListAdapter
import com.priririx.dapei.bean.dto.CategoryDTO
import com.priririx.dapei.bean.dto.HomeRecommendBannerDTO
import com.priririx.dapei.bean.dto.HomeRecommendMenuDTO
import com.priririx.dapei.bean.vo.HomeRecommendItemVO
import com.priririx.dapei.common.CartModelNew
import com.priririx.dapei.common.DefaultAddressService
import com.priririx.dapei.constant.HomeRecommendTypeEnum
import com.priririx.dapei.fragment.home.HomeFragment
import com.priririx.dapei.fragment.homehot.HomeHotFragment
import com.priririx.dapei.fragment.homerecommendnew.HomeRecommendNewFragment
import com.priririx.dapei.tool.SplashAdTools
import com.priririx.dapei.work.DownloadSplashWork
import com.zhpan.bannerview.BannerViewPager
import java.time.Duration
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.server.StubServer
import tech.pririnor.common.widget.TabLayout
import tech.pririnor.view.RightOpenToLeftAddButton

@RunWith(AppTestRunner::class)
class HomeTest {

    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The first six products of the hot list in order; both the recommend grid's first page and
     * the hot page's first page must show them.
     */
    private val hotByName = listOf("新人专享土鸡蛋", "菲律宾香蕉", "鲜牛奶", "赣南脐橙", "上海青", "红富士苹果")

    @Before
    fun setUp() {
        app.getSharedPreferences("Privacy Agreement", Context.MODE_PRIVATE).edit().putBoolean("init", true).commit()
        DefaultAddressService.delete(app)
        // Idles 50 ms so whatever the deletion posts to the main looper runs before the test.
        idle(50)
    }

    @Test
    fun homeTabsComeFromTheServerAndFollowTheAddressWarehouse() {
        val (main, rec) = openHome()
        val homeTab = main.home().getTabLayout()
        assertEquals(listOf("精品推荐", "人气热卖", "今日特惠", "新品上市"), homeTab.titles())
        val recTab = rec.requireView().findViewById<View>(R.id.toolbar).findViewById<TabLayout>(R.id.tab)
        // The toolbar's copy of the tabs fills later than the home fragment's, hence the wait.
        waitFor { recTab.titles() == listOf("精品推荐", "人气热卖", "今日特惠", "新品上市") }

        // a default address in the other warehouse refreshes the feed with that warehouse's tabs
        DefaultAddressService.save(app, DefaultAddressService.AddressLocalCache("站前路8号", "a1", "118.165" to "26.671", "2"))
        // Only the first title differs between the two warehouses, so it is what the wait checks.
        waitFor { recTab.titles() == listOf("为你推荐", "人气热卖", "今日特惠", "新品上市") }

        // the toolbar's tabs switch the home page
        recTab.tabView(2).performClick()
        // Clicking the toolbar's third tab selects page 2 in the home fragment's own tabs as well.
        waitFor { main.shownHomePage() == 2 }
        assertEquals(2, homeTab.currentTab)
    }

    @Test
    fun recommendFeedShowsTheServersBannersMenuTilesAndSections() {
        val (_, rec) = openHome()
        val header = rec.headerView
        // BannerViewPager.data gives the bound items directly, so banners and menu pages are
        // checked without scrolling.
        val banners = header.findViewById<BannerViewPager<HomeRecommendBannerDTO, *>>(R.id.vpBanner).data
        assertEquals(listOf("赣南脐橙上市", "新鲜水果", "五一特惠", "配送说明", "新人礼包", "我的拼团"), banners.map { it.ad_name })
        val menu = header.findViewById<BannerViewPager<List<HomeRecommendMenuDTO>, *>>(R.id.vpCategory).data
        assertEquals(listOf(10, 2), menu.map { it.size }) // pages of ten
        // Twelve menu items at ten a page leave the last two on the second page.
        assertEquals(listOf("牛奶", "面包蛋糕"), menu[1].map { it.name })
        waitFor { header.allTexts().containsAll(listOf("新鲜水果", "乳品烘焙", "禽蛋")) }
        assertEquals(View.VISIBLE, header.findViewById<View>(R.id.ivNewerUserBanner).visibility) // logged out
        // The hot, special and new entry images load asynchronously.
        waitFor { listOf(R.id.ivHot, R.id.ivSpecial, R.id.ivNew).all { header.findViewById<ImageView>(it).drawable != null } }

        // The sections are the feed items that carry a category DTO, in feed order.
        val sections = rec.items().mapNotNull { it.homeRecommendCategoryDTO }
        assertEquals(listOf("新鲜水果", "蔬菜菌菇", "肉禽蛋品", "乳品烘焙"), sections.map { it.name })
        assertEquals(listOf("菲律宾香蕉", "赣南脐橙", "红富士苹果", "智利蓝莓"), sections[0].product!!.map { it.name })
        assertEquals(HomeRecommendTypeEnum.PRODUCT_TITLE.ordinal, rec.items().last().type) // then the grid's title

        // the first section shows its products and opens its category
        val row = rec.list().row(1)
        // Position 1 is the first section, position 0 being the header; its nested product list
        // fills once the row is bound.
        waitFor { row.findViewById<RecyclerView>(R.id.rcvCategoryProduct).allTexts().contains("菲律宾香蕉") }
        // Empties the queue first, so the intent awaited is the one this click started.
        drainStarted()
        row.performClick()
        val next = waitStarted()
        assertEquals(SecondCategoryActivity::class.java.name, next.component!!.className)
        // The section's name travels as the title in the data bundle.
        assertEquals("新鲜水果", next.getBundleExtra("data")!!.getString("title"))
    }

    @Test
    fun productGridLoadsPageByPageUntilAllAreLoadedAndPullToRefreshStartsOver() {
        val (_, rec) = openHome()
        val refresh = rec.refreshLayout()
        val list = rec.list()
        fun products() = rec.productNames()
        val end = "全部加载完成啦"
        var loads = 0
        // Pulls up until the end toast; the assert inside stops a runaway loop after five loads.
        while (ShadowToast.getTextOfLatestToast() != end) {
            val before = products().size
            pullUp(refresh, list)
            waitFor { products().size > before || ShadowToast.getTextOfLatestToast() == end }
            assertTrue(++loads <= 5)
        }
        // With 6 a page the loads bring 6, 12, 18 and 20 products, and the fifth returns nothing
        // but the end toast.
        assertEquals(5, loads) // 20 products of the warehouse, 6 a page, then an empty page
        // distinct shows no page was added twice.
        assertEquals(20, products().distinct().size)
        assertEquals(hotByName, products().take(6))

        // at the end no more pages are asked for
        val toasts = ShadowToast.shownToastCount()
        pullUp(refresh, list)
        idle(1500)
        assertEquals(toasts, ShadowToast.shownToastCount())
        assertEquals(20, products().size)

        // pull to refresh: back to the sections, and paging starts again from the first page
        pullDown(refresh, list)
        // A refresh removes the product items but keeps the sections.
        waitFor { products().isEmpty() && rec.items().isNotEmpty() }
        pullUp(refresh, list)
        // Paging restarts at page one: six products in hot order again.
        waitFor { products().size == 6 }
        assertEquals(hotByName, products())
    }

    @Test
    fun aLoadMoreThatFailsIsAskedForAgain() {
        val (main, rec) = openHome()
        val refresh = rec.refreshLayout()
        val list = rec.list()
        fun products() = rec.productNames()
        // Only the grid's product call fails, so the first load-more errors with a toast.
        StubServer.failing("home/rec/product-list")
        val toasts = ShadowToast.shownToastCount()
        pullUp(refresh, list)
        waitFor { ShadowToast.shownToastCount() > toasts } // the failure's toast
        StubServer.failing()
        pullUp(refresh, list)
        waitFor { products().isNotEmpty() }
        // The retry must request the failed first page, so the hot order leads rather than the
        // second page's products.
        assertEquals(hotByName, products().take(6)) // the first page, not the second

        rec.headerView.findViewById<View>(R.id.ivHot).performClick()
        waitFor { main.shownHomePage() == 1 }
        val hot = main.hotPage()
        fun names() = (hot.recyclerView.adapter as GoodsListAdapter).data.map { it.name }
        // The hot page loads eight a page.
        waitFor { names().size == 8 }
        StubServer.failing("home/hot")
        pullUp(hot.refreshView, hot.recyclerView)
        // Read right after the drag, before the failing request runs.
        assertEquals("Loading", hot.refreshView.refreshState())
        waitFor { hot.refreshView.refreshState() == "None" }
        StubServer.failing()
        pullUp(hot.refreshView, hot.recyclerView)
        // 16 distinct names after the retry mean page 2 was asked again rather than skipped.
        waitFor { names().size == 16 } // the second page, not the third
        assertEquals(16, names().distinct().size)
    }

    @Test
    fun cartCountObserversStayOneARowAsTheFeedIsPagedAndRefreshed() {
        val (_, rec) = openHome()
        val refresh = rec.refreshLayout()
        val list = rec.list()
        // Counts only the product items, not sections or titles.
        fun products() = rec.items().count { it.homeRecommendProductDTO != null }
        // One cycle: load the first six products, refresh back to none, then idle a second so the
        // spring-back ends before the next pull.
        fun pagedAndRefreshed() {
            pullUp(refresh, list)
            waitFor { products() == 6 }
            pullDown(refresh, list)
            waitFor { products() == 0 && rec.items().isNotEmpty() }
            idle(1000)
        }
        // The first cycle runs before the baseline so anything it registers is already counted.
        pagedAndRefreshed()
        val observers = cartObservers()
        repeat(2) { pagedAndRefreshed() }
        assertEquals(observers, cartObservers())
    }

    @Test
    fun addButtonsPutProductsIntoTheCartAndTheCartTabCountsThem() {
        // Logged in before the activity is built, so the add buttons act instead of sending to
        // login.
        logIn("13800050001")
        val (main, rec) = openHome()
        val list = rec.list()
        pullUp(rec.refreshLayout(), list)
        waitFor { rec.items().any { it.homeRecommendProductDTO != null } }

        // the newcomer egg: one at most
        val egg = rec.items().indexOfFirst { it.homeRecommendProductDTO?.name == "新人专享土鸡蛋" } + 1
        // The egg's adapter position is its item index plus one for the header; the button's third
        // child adds, and two clicks are held at one by the newcomer limit.
        val button = list.row(egg).findViewById<RightOpenToLeftAddButton>(R.id.rob)
        button.getChildAt(2).performClick()
        button.getChildAt(2).performClick()
        assertEquals(1, button.num)
        assertEquals(1, CartModelNew.getGoodsNum("116"))

        // a section's cart icon adds its product too
        val section = list.row(1).findViewById<RecyclerView>(R.id.rcvCategoryProduct)
        // The nested section list lays out later than its row, so the test waits for a first
        // child.
        waitFor { section.childCount > 0 }
        section.getChildAt(0).findViewById<View>(R.id.ivProductCart).performClick()
        // The section's cart icon adds goods 105 and the count beside it shows 1.
        assertEquals(1, CartModelNew.getGoodsNum("105"))
        assertEquals("1", section.getChildAt(0).findViewById<TextView>(R.id.tvProductCart).text.toString())

        // Tab 3's badge counts two items: the egg and the section's product.
        val badge = main.tabLayout.getMsgView(3)
        waitFor { badge.visibility == View.VISIBLE && badge.text.toString() == "2" }
    }

    @Test
    fun addButtonLeadsToLoginWhenLoggedOut() {
        val (main, rec) = openHome()
        val list = rec.list()
        pullUp(rec.refreshLayout(), list)
        waitFor { rec.items().any { it.homeRecommendProductDTO != null } }
        drainStarted()
        // The first product row: its item index plus one for the header.
        val button = list.row(rec.items().indexOfFirst { it.homeRecommendProductDTO != null } + 1)
            .findViewById<RightOpenToLeftAddButton>(R.id.rob)
        button.getChildAt(2).performClick()
        assertEquals(LoginActivity::class.java.name, waitStarted().component!!.className)
        assertEquals(0, button.num)
        assertEquals(0, CartModelNew.getGoodsNum("116"))
        // A guest's click starts LoginActivity and leaves the button, the cart and the badge
        // untouched.
        assertTrue(main.tabLayout.getMsgView(3).visibility != View.VISIBLE)
    }

    @Test
    fun hotSpecialAndNewListsShowTheirGoodsPageByPage() {
        val (main, rec) = openHome()
        rec.headerView.findViewById<View>(R.id.ivHot).performClick()
        waitFor { main.shownHomePage() == 1 }
        val hot = main.hotPage()
        fun names(page: HomeHotFragment) = (page.recyclerView.adapter as GoodsListAdapter).data.map { it.name }
        // Eight a page, then 16 and 20 of the 20 goods; a further pull adds nothing.
        waitFor { names(hot).size == 8 }
        assertEquals(hotByName, names(hot).take(6))
        waitFor { hot.headerView.drawable != null }
        for (size in listOf(16, 20)) {
            pullUp(hot.refreshView, hot.recyclerView)
            waitFor { names(hot).size == size }
        }
        pullUp(hot.refreshView, hot.recyclerView) // an empty page adds nothing
        idle(1500)
        assertEquals(20, names(hot).distinct().size)

        // the list's own tabs lead to the special and the new goods
        val tab = hot.requireView().findViewById<View>(R.id.toolbar).findViewById<CommonTabLayout>(R.id.tab)
        // tabView reaches the tab inside the layout's first child; tab 2 switches the home page to
        // the special list.
        tab.tabView(2).performClick()
        waitFor { main.shownHomePage() == 2 }
        val special = main.hotPage()
        waitFor { names(special).size == 8 }
        pullUp(special.refreshView, special.recyclerView)
        // The special list holds 13 goods: 8, then 5 more.
        waitFor { names(special).size == 13 }
        val goods = (special.recyclerView.adapter as GoodsListAdapter).data
        // A null special price counts as 0, so every item must carry a price above zero.
        assertTrue(goods.all { (it.specialPrice ?: "0").toBigDecimal().signum() > 0 })

        rec.headerView.findViewById<View>(R.id.ivNew).performClick()
        waitFor { main.shownHomePage() == 3 }
        val newest = main.hotPage()
        waitFor { names(newest).size == 8 }
        assertEquals(listOf("芝士蛋糕", "全麦吐司", "原味酸奶", "丹东草莓"), names(newest).take(4))
    }

    @Test
    fun bannersAndMenuItemsLeadToTheirPages() {
        val (main, rec) = openHome()
        val header = rec.headerView
        fun clickBanner(i: Int) = rec.clickBanner(i)

        // Banner 0 opens goods details with id 103.
        val goods = clickBanner(0)
        assertEquals(GoodsDetailsActivity::class.java.name, goods.component!!.className)
        assertEquals("103", goods.getStringExtra("id"))

        val category = clickBanner(1)
        assertEquals(SecondCategoryActivity::class.java.name, category.component!!.className)
        // Banner 1 passes a whole category item, its children included, in the data bundle.
        val item = category.getBundleExtra("data")!!.getParcelable<CategoryDTO.CategoryItemDTO>("categoryItem")!!
        assertEquals(listOf("全部", "苹果梨", "柑橘橙柚", "热带水果", "莓果"), item.child!!.map { it.name })

        // Later destinations are built from the intent clickBanner returned, then set up to check
        // their content.
        val sale = start(SaleActivity::class.java, clickBanner(2)).setup().get()
        val saleList = sale.findViewById<RecyclerView>(R.id.rcv)
        waitFor { saleList.adapter!!.itemCount == 4 }
        val texts = (0 until 4).flatMap { saleList.row(it).allTexts() }
        assertTrue(texts.containsAll(listOf("赣南脐橙", "猪肋排", "进行中")))
        assertTrue(texts.any { it.endsWith("开抢") }) // the pork ribs start tomorrow

        val web = start(WebActivity::class.java, clickBanner(3)).setup().get()
        assertTrue(web.window.decorView.allTexts().contains("配送说明"))
        // The page is loaded from the stub host named by the dapei.host system property.
        assertEquals(System.getProperty("dapei.host") + "/h5/help",
            shadowOf(web.findViewById<android.webkit.WebView>(R.id.webView)).lastLoadedUrl)

        val gift = start(NewerGiftActivity::class.java, clickBanner(4)).setup().get()
        waitFor { gift.findViewById<RecyclerView>(R.id.rcvProduct).adapter!!.itemCount == 3 }
        assertEquals(3, (gift.findViewById<RecyclerView>(R.id.rcvCoupon).adapter as NewerGiftActivity.CouponAdapter).data.size)

        val group = start(GroupBuyInfoListActivity::class.java, clickBanner(5)).setup().get()
        assertTrue(group.window.decorView.allTexts().contains("我的拼团"))

        // the newcomer banner (shown to logged-out users) invites friends
        drainStarted()
        header.findViewById<View>(R.id.ivNewerUserBanner).performClick()
        assertEquals(InviteActivity::class.java.name, waitStarted().component!!.className)

        // a menu item opens its category
        val menuPages = header.findViewById<ViewGroup>(R.id.vpCategory).getChildAt(0) as RecyclerView
        // The pager's inner RecyclerView holds menu pages; child 0 is the first page and its
        // second grid entry is the second menu item.
        val grid = menuPages.getChildAt(0).findViewById<RecyclerView>(R.id.rcvCategory)
        drainStarted()
        grid.getChildAt(1).performClick()
        val veg = waitStarted()
        assertEquals(SecondCategoryActivity::class.java.name, veg.component!!.className)
        assertEquals("蔬菜菌菇", veg.getBundleExtra("data")!!.getString("title"))
    }

    @Test
    fun categoryBannerOpensOnItsAllTabWithAllOfItsGoods() {
        val (_, rec) = openHome()
        val second = start(SecondCategoryActivity::class.java, rec.clickBanner(1)).setup().get()
        val list = second.findViewById<RecyclerView>(R.id.rcv)
        waitFor { (list.adapter as GoodsListAdapter?)?.data?.size == 6 } // not just the first sub-category's four
        assertEquals(0, second.findViewById<CommonTabLayout>(R.id.tab).currentTab)
    }

    @Test
    fun groupBuyBannerListsTheServersGroupBuyGoodsPageByPage() {
        val (_, rec) = openHome()
        val group = start(GroupBuyInfoListActivity::class.java, rec.clickBanner(5)).setup().get()
        val list = group.findViewById<RecyclerView>(R.id.rcv)
        // Ten group-buy items on the first page; a pull up adds the last two, so row 11 shows the
        // final item.
        waitFor { list.adapter!!.itemCount == 10 }
        assertTrue(list.row(0).allTexts().containsAll(listOf("红富士苹果", "3人成团，1份起拼，限购5份", "7.90")))
        pullUp(group.findViewById(R.id.layoutRefresh), list)
        waitFor { list.adapter!!.itemCount == 12 }
        assertTrue(list.row(11).allTexts().contains("芝士蛋糕"))
    }

    @Test
    fun splashAdIsDownloadedThenShownOverTheNextStartsUntilItsCountdownEndsOrItIsSkipped() {
        val first = start(MainActivity::class.java).setup()
        // The first start finds nothing stored and downloads ads "0" and "1"; the wait allows up
        // to 20 s for both files.
        waitFor(20_000) { SplashAdTools.getAd(app, "0").exists() && SplashAdTools.getAd(app, "1").exists() }
        assertEquals(View.GONE, first.get().findViewById<View>(R.id.layout_splash).visibility) // none stored yet
        // Destroyed so the next build is a fresh start that reads what was stored.
        first.pause().stop().destroy()

        // the next start shows the ad in its time window ("0" has ended) and counts down to hiding it
        val second = start(MainActivity::class.java).setup().get()
        val splash = second.findViewById<View>(R.id.layout_splash)
        val skip = second.findViewById<TextView>(R.id.tvSkip)
        waitFor { splash.visibility == View.VISIBLE }
        // The id of the ad shown is saved in prefs.
        assertEquals("1", app.getSharedPreferences("splashAd", Context.MODE_PRIVATE).getString("keyLastShowSplashAdId", ""))
        val ad = second.findViewById<ImageView>(R.id.ivAd)
        val seen = LinkedHashSet<String>()
        var drawn = false
        // Samples the skip label on every poll until the splash hides, noting also whether the ad
        // image was ever drawn.
        waitFor(6000) { seen.add(skip.text.toString()); drawn = drawn || ad.drawable != null; splash.visibility == View.GONE }
        assertTrue(drawn) // the stored image
        // seen keeps first-seen order, so matching its descending sort shows the label only
        // counted down.
        assertEquals(seen.toList(), seen.sortedDescending())
        assertTrue(seen.size >= 2 && seen.last() == "0 跳过")

        // skipping hides it at once
        val third = start(MainActivity::class.java).setup().get()
        waitFor { third.findViewById<View>(R.id.layout_splash).visibility == View.VISIBLE }
        third.findViewById<View>(R.id.tvSkip).performClick()
        // 600 ms of looper time for the hide that the skip starts.
        idle(600)
        assertEquals(View.GONE, third.findViewById<View>(R.id.layout_splash).visibility)
    }

    @Test
    fun saleShareWithoutItsImageEndsQuietly() {
        val (_, rec) = openHome()
        val intent = rec.clickBanner(2)
        // Image requests fail only after the banner click, and cached images are forgotten, so the
        // share's thumbnail cannot load.
        StubServer.failing("img/")
        forgetImages()
        val sale = start(SaleActivity::class.java, intent).setup().get()
        waitFor { sale.findViewById<RecyclerView>(R.id.rcv).adapter!!.itemCount == 4 }
        sale.findViewById<View>(R.id.ivShare).performClick()
        val popup = shadowOf(app).latestPopupWindow
        // The WeChat click runs inside andItsRxTasks; crashes must then hold nothing.
        andItsRxTasks { popup.contentView.findViewById<View>(tech.pririnor.common.R.id.v_wechat_session).performClick() }
        assertEquals(emptyList<Throwable>(), crashes.toList())
    }

    @Test
    fun splashAdDownloadThatFailsEndsItsWork() {
        StubServer.failing("img/")
        start(MainActivity::class.java).setup()
        // get with a 5 s timeout blocks on the WorkManager future for the work tagged with
        // DownloadSplashWork's class name.
        fun works() = WorkManager.getInstance(app).getWorkInfosByTag(DownloadSplashWork::class.java.name).get(5, TimeUnit.SECONDS)
        waitFor(20_000) { works().isNotEmpty() && works().all { it.state.isFinished } }
        // Every such work has finished and no file exists for ad "1".
        assertTrue(!SplashAdTools.getAd(app, "1").exists())
    }

    // ------------------------------------------------------------------ helpers

    private fun <T : Activity> start(kind: Class<T>, intent: Intent? = null): ActivityController<T> =
        Robolectric.buildActivity(kind, intent)

    /**
     * Advances the paused main looper's clock by ms and runs what falls due, with no real waiting.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Starts MainActivity and waits for the recommend feed's sections. */
    private fun openHome(): Pair<MainActivity, HomeRecommendNewFragment> {
        val main = start(MainActivity::class.java).setup().get()
        // recommendOrNull is null until the home fragment has added its children, so the wait
        // covers both the fragment and its first section.
        waitFor { main.recommendOrNull()?.let { rec -> rec.items().any { it.homeRecommendCategoryDTO != null } } == true }
        return main to main.recommendOrNull()!!
    }

    /**
     * Throws if HomeFragment is not yet among the main fragments.
     */
    private fun MainActivity.home() = supportFragmentManager.fragments.first { it is HomeFragment } as HomeFragment

    private fun MainActivity.recommendOrNull() =
        home().childFragmentManager.fragments.firstOrNull { it is HomeRecommendNewFragment } as HomeRecommendNewFragment?

    /** Which of the home pages (recommend, hot, special, new) shows. */
    private fun MainActivity.shownHomePage() = home().childFragmentManager.fragments.indexOfFirst { it.isVisible }

    /**
     * Casts the visible home child, so calling it while the recommend page shows would throw.
     */
    private fun MainActivity.hotPage() = home().childFragmentManager.fragments.first { it.isVisible } as HomeHotFragment

    private fun HomeRecommendNewFragment.list() = requireView().findViewById<RecyclerView>(R.id.rcvRecommend)

    /**
     * Item index i sits at adapter position i + 1, after the header.
     */
    private fun HomeRecommendNewFragment.items(): List<HomeRecommendItemVO> = (list().adapter as HomeRecommendAdapter).data

    private fun HomeRecommendNewFragment.refreshLayout() = requireView().findViewById<ViewGroup>(R.id.layoutRefresh)

    private fun HomeRecommendNewFragment.productNames() = items().mapNotNull { it.homeRecommendProductDTO?.name }

    /**
     * The tab views sit in the layout's first child, one view per tab.
     */
    private fun CommonTabLayout.tabView(i: Int) = (getChildAt(0) as ViewGroup).getChildAt(i)

    private fun CommonTabLayout.titles() = (0 until tabCount).map { getTitleView(it).text.toString() }

    /** The view of adapter position [pos], scrolled into sight. */
    private fun RecyclerView.row(pos: Int): View {
        // scrollToPosition only requests a layout, so the holder is awaited before its view is
        // returned.
        scrollToPosition(pos)
        waitFor { findViewHolderForAdapterPosition(pos) != null }
        return findViewHolderForAdapterPosition(pos)!!.itemView
    }

    /** Clicks home banner [i] and returns what it starts. */
    private fun HomeRecommendNewFragment.clickBanner(i: Int): Intent {
        // The banner's pages live in the pager's inner RecyclerView; it is scrolled to i and the
        // holder awaited before the click.
        val pages = headerView.findViewById<ViewGroup>(R.id.vpBanner).getChildAt(0) as RecyclerView
        pages.scrollToPosition(i)
        waitFor { pages.findViewHolderForAdapterPosition(i) != null }
        drainStarted()
        pages.findViewHolderForAdapterPosition(i)!!.itemView.performClick()
        return waitStarted()
    }

    private fun drainStarted() {
        // Each read of nextStartedActivity removes one intent, so the loop empties the queue.
        while (shadowOf(app).nextStartedActivity != null) Unit
    }

    private fun waitStarted(): Intent {
        var next: Intent? = null
        // Polls until the click's intent is queued.
        waitFor { next = shadowOf(app).nextStartedActivity; next != null }
        return next!!
    }

    private fun drag(refresh: View, ys: List<Float>) {
        val t = SystemClock.uptimeMillis()
        ys.forEachIndexed { i, y ->
            val action = when (i) { 0 -> MotionEvent.ACTION_DOWN; ys.size - 1 -> MotionEvent.ACTION_UP; else -> MotionEvent.ACTION_MOVE }
            // Events go through dispatchTouchEvent, so the refresh layout's intercept logic sees
            // them, and each is recycled; the last point is always ACTION_UP whatever the list's
            // length.
            MotionEvent.obtain(t, t + i * 10L, action, 100f, y, 0).also { refresh.dispatchTouchEvent(it) }.recycle()
        }
    }

    /** Scrolls the list to its end and pulls the refresh layout up, as to load the next page. */
    private fun pullUp(refresh: View, list: RecyclerView) {
        idle(1000) // the last load has sprung back
        // Jumps to the last adapter position before the finer scrolling below.
        list.scrollToPosition(list.adapter!!.itemCount - 1)
        // rows change height as their images arrive: the end must hold once the list has settled
        waitFor { list.scrollBy(0, 2000); idle(600); !list.canScrollVertically(1) }
        // Drags from y 400 up to 50; the repeated 50 makes the up event land with no further move.
        drag(refresh, listOf(400f, 300f, 50f, 50f))
    }

    /** Scrolls the list to its top and pulls the refresh layout down. */
    private fun pullDown(refresh: View, list: RecyclerView) {
        idle(1000)
        list.scrollToPosition(0)
        // The same settling as pullUp, toward the top, until the list cannot scroll up.
        waitFor { list.scrollBy(0, -2000); idle(600); !list.canScrollVertically(-1) }
        // Drags from y 50 down to 400, ending on a repeated point.
        drag(refresh, listOf(50f, 150f, 400f, 400f))
    }
}
