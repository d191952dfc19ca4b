/*
 * Runs the address screens under Robolectric against StubServer: the list reached from the Mine
 * tab, the add and edit screen, the map place picker, the settlement screen's choice, and the home
 * screen's address tag and choosers. It also checks the local cache of warehouse areas. Addresses
 * are seeded through the app's own save model, and the server's copy is read back through
 * AddressListModel, independently of any screen. The picker is driven by searching a name and
 * tapping a row. Results pass between screens by building each started activity and handing its
 * result back with receiveResult. Map polygons are counted through reflection to tell when both
 * warehouse areas are drawn.
 */
package com.priririx.dapei

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.baidu.mapapi.map.MapView
import com.baidu.mapapi.map.Polygon
import com.baidu.mapapi.search.core.PoiInfo
import com.google.gson.reflect.TypeToken
import com.priririx.dapei.activity.address.AddressListActivity
import com.priririx.dapei.activity.address.AddressListModel
import com.priririx.dapei.activity.addressedit.AddressEditActivity
import com.priririx.dapei.activity.addressedit.AddressEditModel
import com.priririx.dapei.activity.addressselect.AddressSelectActivity
import com.priririx.dapei.activity.main.MainActivity
import com.priririx.dapei.bean.dto.AddressDto
import com.priririx.dapei.common.DefaultAddressService
import com.priririx.dapei.common.UserModel
import com.priririx.dapei.fragment.mine.MineNewFragment
import com.priririx.dapei.model.WarehouseAreaModel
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
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.server.StubServer
import tech.pririnor.common.bean.ResponseBean

@RunWith(AppTestRunner::class)
class AddressTest {

    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // Runs before each test. commit writes synchronously, so the screens opened right after
        // can read it.
        app.getSharedPreferences("Privacy Agreement", Context.MODE_PRIVATE).edit().putBoolean("init", true).commit()
    }

    // ------------------------------------------------------------------ helpers

    /** Stores an address for the logged-in user through the app's own model, at a place of the place list. */
    private fun seed(contacts: String, place: String, detail: String, lat: Double, lng: Double) {
        // Only the name, place, detail and coordinates vary between seeds. The phone and tag are
        // the same in every address, and the list and edit assertions rely on that.
        val dto = AddressDto("", contacts, 1, "13900001111", place, detail, "家", 2, lat.toString(), lng.toString(), "")
        // Checking for 200 stops the test here if a seed fails, rather than later as a missing
        // row.
        assertEquals(200, AddressEditModel().saveAddress(app, dto).blockingFirst().code)
    }

    /**
     * blockingFirst waits for the server's answer, so this reflects what was stored whatever the
     * screens show.
     */
    private fun serverList(): List<AddressDto> = AddressListModel().getAddress(UserModel.getToken(app)).blockingFirst().data!!

    /**
     * Only the rows currently attached, meaning those laid out on screen.
     */
    private fun RecyclerView.rows(): List<View> = (0 until childCount).map { getChildAt(it) }

    /** The place names a list under the picker holds (more than fit on the screen). */
    @Suppress("UNCHECKED_CAST")
    private fun RecyclerView.names() = (adapter as com.chad.library.adapter.base.BaseQuickAdapter<PoiInfo, *>).data.map { it.name }

    private fun <T : Activity> started(from: Activity, kind: Class<T>): Intent {
        // Reading nextStartedActivity removes the intent from the queue.
        val next = shadowOf(from).nextStartedActivity
        assertEquals(kind.name, next.component!!.className)
        return next
    }

    private fun openAddressList(): ActivityController<AddressListActivity> {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.tabLayout.currentTab = 4
        waitFor { main.supportFragmentManager.fragments.any { it is MineNewFragment && it.isVisible } }
        main.findViewById<View>(R.id.layoutAddress).performClick()
        // Returns the controller rather than the activity, so a test can take the list through its
        // lifecycle again.
        return Robolectric.buildActivity(AddressListActivity::class.java, started(main, AddressListActivity::class.java)).setup()
    }

    /**
     * The map's overlays method is not public, so it is called through reflection and only Polygon
     * overlays are kept.
     */
    private fun MapView.polygons() = map.javaClass.getDeclaredMethod("overlays").let { it.isAccessible = true; it.invoke(map) as List<*> }
        .filterIsInstance<Polygon>()

    /** Opens the place picker (location granted), waits for the warehouse areas, and searches [keyword]. */
    private fun search(select: AddressSelectActivity, keyword: String): List<String> {
        // Waits for both areas to be drawn, since search results are filtered by them.
        waitFor { select.findViewById<MapView>(R.id.map).polygons().size == 2 }
        select.findViewById<EditText>(R.id.et_search).setText(keyword)
        select.findViewById<View>(R.id.tv_search).performClick()
        // Lets 200 ms of main-looper time pass so the results list is filled.
        idle(200)
        return select.findViewById<RecyclerView>(R.id.rcv_search).names()
    }

    private fun openPicker(edit: AddressEditActivity): AddressSelectActivity {
        // Location is granted before the picker is opened.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        edit.findViewById<View>(R.id.v_select_address).performClick()
        // The picker is started for a result; its intent is used to build it.
        val asked = shadowOf(edit).nextStartedActivityForResult
        assertEquals(AddressSelectActivity::class.java.name, asked.intent.component!!.className)
        return Robolectric.buildActivity(AddressSelectActivity::class.java, asked.intent).setup().get()
    }

    /** Picks [place] in the picker by searching it and tapping it in the list under the map; hands the result to [edit]. */
    private fun pickPlace(edit: AddressEditActivity, place: String) {
        val select = openPicker(edit)
        // Searching a full place name must give exactly one hit.
        assertEquals(listOf(place), search(select, place))
        select.findViewById<RecyclerView>(R.id.rcv_search).getChildAt(0).performClick()
        val poi = select.findViewById<RecyclerView>(R.id.rcvPoi)
        // The list under the map fills again after the search pick, so the test waits for a row
        // with that name.
        waitFor { poi.rows().any { it.findViewById<TextView>(R.id.tv_item_name).text == place } }
        poi.rows().first { it.findViewById<TextView>(R.id.tv_item_name).text == place }.performClick()
        assertTrue(select.isFinishing)
        // The picker's own result code and data are handed to the edit screen.
        shadowOf(edit).receiveResult(Intent(edit, AddressSelectActivity::class.java), shadowOf(select).resultCode, shadowOf(select).resultIntent)
    }

    private fun fill(edit: AddressEditActivity, name: String, phone: String, detail: String) {
        edit.findViewById<EditText>(R.id.et_contact).setText(name)
        edit.findViewById<EditText>(R.id.et_phone).setText(phone)
        edit.findViewById<EditText>(R.id.et_detail).setText(detail)
    }

    // ------------------------------------------------------------------ jobs

    @Test
    fun mineOpensTheListOfTheUsersAddresses() {
        logIn("13800070001")
        seed("王五", "延平区滨江中路88号(滨江花园小区)", "1栋101", 26.643807, 118.188649)
        seed("赵六", "延平区站前路1号(南平火车站)", "候车室", 26.671, 118.165)
        val list = openAddressList().get()
        val rcv = list.findViewById<RecyclerView>(R.id.rcv)
        // Waits until both seeded addresses are laid out.
        waitFor { rcv.childCount == 2 }
        val texts = rcv.allTexts()
        // The failure message lists every text found, to show what was there instead.
        assertTrue(texts.toString(), texts.containsAll(listOf("延平区滨江中路88号(滨江花园小区)1栋101", "王五（先生）13900001111")))
        assertTrue(texts.contains("延平区站前路1号(南平火车站)候车室"))
        rcv.getChildAt(0).performClick() // not asked to select: a tap keeps the list open
        assertFalse(list.isFinishing)
    }

    @Test
    fun addingAnAddressPicksThePlaceAndStoresItWithItsWarehouse() {
        logIn("13800070002")
        val list = openAddressList().get()
        list.findViewById<View>(R.id.tv_add).performClick()
        val edit = Robolectric.buildActivity(AddressEditActivity::class.java, started(list, AddressEditActivity::class.java)).setup().get()
        assertEquals("新增收货地址", edit.text(R.id.tv_title))
        // A new address has nothing to delete.
        assertEquals(View.GONE, edit.findViewById<View>(R.id.tv_delete).visibility)
        fill(edit, "李雷", "13900002222", "")
        // Submit stays off while the detail is empty and no place has been picked.
        assertFalse(edit.findViewById<View>(R.id.tv_submit).isEnabled)
        pickPlace(edit, "南平火车站")
        assertEquals("延平区站前路1号(南平火车站)", edit.text(R.id.tv_address))
        edit.findViewById<EditText>(R.id.et_detail).setText("2号门")
        edit.findViewById<View>(R.id.tv_submit).performClick()
        waitFor { edit.isFinishing }
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast())
        assertEquals(Activity.RESULT_OK, shadowOf(edit).resultCode)
        val saved = serverList().single()
        // The warehouse id comes from the area the station lies in.
        assertEquals(listOf("李雷", "13900002222", "2号门", "家", "2"), listOf(saved.contacts, saved.telephone, saved.detail, saved.tag, saved.warehouseId))
        // The edit screen returns the saved address under "addressDTO", and its id matches the
        // server's copy.
        assertEquals(saved.addressId, shadowOf(edit).resultIntent.getParcelableExtra<AddressDto>("addressDTO")!!.addressId)
    }

    @Test
    fun emptyOrMalformedFieldsAreRefused() {
        logIn("13800070003")
        // Started without an intent, so the screen is in add mode.
        val edit = Robolectric.buildActivity(AddressEditActivity::class.java).setup().get()
        val submit = edit.findViewById<View>(R.id.tv_submit)
        assertFalse(submit.isEnabled) // nothing filled in yet
        fill(edit, "韩梅梅", "1380007", "5号楼")
        assertFalse(submit.isEnabled) // no place picked
        pickPlace(edit, "中山路商业街")
        assertTrue(submit.isEnabled)
        edit.findViewById<EditText>(R.id.et_contact).setText("")
        assertFalse(submit.isEnabled)
        edit.findViewById<EditText>(R.id.et_contact).setText("韩梅梅")
        submit.performClick() // a phone number too short: the server refuses, the screen stays
        waitFor { ShadowToast.getTextOfLatestToast() == "请填写正确的手机号" }
        assertFalse(edit.isFinishing)
        // The refused save stored nothing.
        assertTrue(serverList().isEmpty())
    }

    @Test
    fun editingChangesTheAddressAndDeletingAsksFirst() {
        logIn("13800070004")
        seed("王五", "延平区滨江中路88号(滨江花园小区)", "1栋101", 26.643807, 118.188649)
        val listing = openAddressList()
        val list = listing.get()
        val rcv = list.findViewById<RecyclerView>(R.id.rcv)
        waitFor { rcv.childCount == 1 }
        rcv.getChildAt(0).findViewById<View>(R.id.v_edit_click).performClick()
        var edit = Robolectric.buildActivity(AddressEditActivity::class.java, started(list, AddressEditActivity::class.java)).setup().get()
        assertEquals("编辑收货地址", edit.text(R.id.tv_title))
        assertEquals(listOf("王五", "13900001111", "延平区滨江中路88号(滨江花园小区)", "1栋101"),
            listOf(edit.text(R.id.et_contact), edit.text(R.id.et_phone), edit.text(R.id.tv_address), edit.text(R.id.et_detail)))
        // The tap on tv_woman should set sex to 2 in the stored copy. The place is unchanged, so
        // the warehouse id stays "1".
        edit.findViewById<View>(R.id.tv_woman).performClick()
        edit.findViewById<EditText>(R.id.et_detail).setText("2栋202")
        edit.findViewById<View>(R.id.tv_submit).performClick()
        waitFor { edit.isFinishing }
        val changed = serverList().single()
        assertEquals(listOf(2, "2栋202", "1"), listOf(changed.sex, changed.detail, changed.warehouseId))

        // Replays the list's lifecycle as a return from the edit screen, which makes it reload.
        listing.pause().stop().restart().start().resume() // back on the list, which reloads
        waitFor { rcv.allTexts().contains("延平区滨江中路88号(滨江花园小区)2栋202") }
        idle(1100)
        rcv.getChildAt(0).findViewById<View>(R.id.v_edit_click).performClick()
        edit = Robolectric.buildActivity(AddressEditActivity::class.java, started(list, AddressEditActivity::class.java)).setup().get()
        edit.findViewById<View>(R.id.tv_delete).performClick()
        val prompt = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("确定要删除该收货地址吗？", shadowOf(prompt).message.toString())
        // The negative button keeps the address, as the count of 1 below shows.
        prompt.getButton(Dialog.BUTTON_NEGATIVE).performClick()
        idle(1100)
        assertEquals(1, serverList().size)
        edit.findViewById<View>(R.id.tv_delete).performClick()
        // The positive button deletes the address.
        ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_POSITIVE).performClick()
        waitFor { edit.isFinishing }
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast())
        assertTrue(serverList().isEmpty())
    }

    @Test
    fun thePlaceMustLieInAWarehouseArea() {
        logIn("13800070005")
        val edit = Robolectric.buildActivity(AddressEditActivity::class.java).setup().get()
        val select = openPicker(edit)
        // Every place of 延平区 but 水南新区公园, which lies outside both areas.
        assertEquals(listOf("滨江花园小区", "八一路菜市场", "中山路商业街", "延平区实验小学", "江南新村", "解放路社区服务中心", "南平火车站"),
            search(select, "延平区"))
        // Moving the map lists the places around its centre (the phone's place) that a warehouse serves.
        val map = select.findViewById<MapView>(R.id.map)
        // A down, a 1 px move and an up make the drag that moves the map.
        map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100f, 100f, 0))
        map.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 100f, 101f, 0))
        map.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 100f, 101f, 0))
        val poi = select.findViewById<RecyclerView>(R.id.rcvPoi)
        waitFor { poi.names().size == 7 } // the spot itself, then the six places of the list near it
        // The first row is the spot's full street address; the places follow it.
        assertEquals("福建省南平市延平区滨江中路88号", poi.names()[0])
        waitFor { poi.childCount >= 2 }
        // The first place row is picked; its name, address, coordinates and warehouse id come back
        // in the result.
        poi.getChildAt(1).performClick()
        val result = shadowOf(select).resultIntent
        assertEquals(listOf("滨江花园小区", "延平区滨江中路88号", 26.643807, 118.188649, 1L), listOf(result.getStringExtra("name"),
            result.getStringExtra("address"), result.getDoubleExtra("latitude", 0.0), result.getDoubleExtra("longitude", 0.0),
            result.getLongExtra("warehouseId", 0)))
    }

    @Test
    fun settlementPicksItsAddressFromTheListInPlaceOfTheDefault() {
        logIn("13800070006")
        seed("王五", "延平区滨江中路88号(滨江花园小区)", "1栋101", 26.643807, 118.188649)
        seed("赵六", "延平区站前路1号(南平火车站)", "候车室", 26.671, 118.165)
        // Makes the first address on the server the stored default before settlement opens.
        DefaultAddressService.save(app, serverList().first(), true)
        val settle = Robolectric.buildActivity(com.priririx.dapei.activity.settlement.SettlementActivity::class.java).setup().get()
        // Settlement shows the default's place and detail joined together.
        waitFor { settle.text(R.id.tv_address) == "延平区滨江中路88号(滨江花园小区)1栋101" }
        settle.findViewById<View>(R.id.v_address_click).performClick()
        // The list is started asynchronously. peek waits without removing the intent, and the next
        // line takes it.
        waitFor { shadowOf(settle).peekNextStartedActivityForResult() != null }
        val asked = shadowOf(settle).nextStartedActivityForResult
        val list = Robolectric.buildActivity(AddressListActivity::class.java, asked.intent).setup().get()
        val rcv = list.findViewById<RecyclerView>(R.id.rcv)
        waitFor { rcv.childCount == 2 }
        rcv.getChildAt(1).performClick() // the station's
        assertTrue(list.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(list).resultCode)
        shadowOf(settle).receiveResult(asked.intent, shadowOf(list).resultCode, shadowOf(list).resultIntent)
        waitFor { settle.text(R.id.tv_address) == "延平区站前路1号(南平火车站)候车室" }
        // The pick also replaces the stored default, whose warehouse is now the station's.
        assertEquals("2", DefaultAddressService.get()!!.warehouseId)
    }

    private fun openHome(): MainActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Waits until the home view holding the address tag is inflated.
        waitFor { main.findViewById<TextView>(R.id.tvAddress) != null }
        return main
    }

    /**
     * Asks the cart info endpoint directly, so the minimum price shows which warehouse the app now
     * sends.
     */
    private fun deliveryMinPrice() = tech.pririnor.common.util.HttpUtils.postU(com.priririx.dapei.constant.ApiAddress.HOST_JAVA + "/api/app/cart/getCartInfo",
        object : TypeToken<ResponseBean<com.priririx.dapei.bean.dto.CartInfoDTOV1>>() {}).blockingFirst().data!!.deliveryMinPrice

    @Test
    fun homeTagChooserSetsTheDefaultAndItsWarehouseGoesOut() {
        logIn("13800070007")
        seed("王五", "延平区滨江中路88号(滨江花园小区)", "1栋101", 26.643807, 118.188649)
        seed("赵六", "延平区站前路1号(南平火车站)", "候车室", 26.671, 118.165)
        val main = openHome() // several addresses and no default yet: the chooser shows at once
        var dialog = ShadowDialog.getLatestDialog()
        assertEquals("请选择收货地址", dialog.findViewById<TextView>(R.id.tvTitle).text)
        val rows = dialog.findViewById<RecyclerView>(R.id.rcv)
        waitFor { rows.childCount == 2 }
        // The chooser's rows show only place names, in the server's order.
        assertEquals(listOf("滨江花园小区", "南平火车站"), rows.allTexts())
        rows.getChildAt(1).performClick()
        // The tag shows the chosen place and the stored default changes with it.
        waitFor { main.text(R.id.tvAddress) == "南平火车站" }
        assertEquals("2", DefaultAddressService.get()!!.warehouseId)
        assertEquals("29.00", deliveryMinPrice()) // the station warehouse's minimum

        main.findViewById<View>(R.id.tvAddress).performClick() // asks again, the default first
        dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<View>(R.id.tvPositive).performClick() // 查找更多
        val asked = shadowOf(main).nextStartedActivityForResult
        val list = Robolectric.buildActivity(AddressListActivity::class.java, asked.intent).setup().get()
        val rcv = list.findViewById<RecyclerView>(R.id.rcv)
        waitFor { rcv.childCount == 2 }
        rcv.getChildAt(0).performClick() // 滨江花园小区, the server's default
        shadowOf(main).receiveResult(asked.intent, shadowOf(list).resultCode, shadowOf(list).resultIntent)
        waitFor { main.text(R.id.tvAddress) == "滨江花园小区" }
        assertEquals("20.00", deliveryMinPrice())

        main.findViewById<View>(R.id.tvAddress).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tvNegative).performClick() // 不再提醒
        // Counts the dialogs shown so far, so the next start can be checked for adding none.
        val shown = ShadowDialog.getShownDialogs().size
        val again = openHome() // later starts keep the default without asking
        waitFor { again.text(R.id.tvAddress) == "滨江花园小区" }
        assertEquals(shown, ShadowDialog.getShownDialogs().size)
    }

    @Test
    fun homeTagWithoutAddressLeadsToTheEditScreen() {
        logIn("13800070008")
        // With no addresses stored, the home screen opens the prompt to add one.
        val main = openHome()
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("你还没有添加收货地址", dialog.findViewById<TextView>(R.id.tvTitle).text)
        dialog.findViewById<View>(R.id.tvPositive).performClick() // 添加地址
        val asked = shadowOf(main).nextStartedActivityForResult
        val edit = Robolectric.buildActivity(AddressEditActivity::class.java, asked.intent).setup().get()
        fill(edit, "李雷", "13900002222", "3号")
        pickPlace(edit, "江南新村")
        edit.findViewById<View>(R.id.tv_submit).performClick()
        waitFor { edit.isFinishing }
        shadowOf(main).receiveResult(asked.intent, shadowOf(edit).resultCode, shadowOf(edit).resultIntent)
        waitFor { main.text(R.id.tvAddress) == "江南新村" } // the only address becomes the default
        assertEquals("1", DefaultAddressService.get()!!.warehouseId)
    }

    @Test
    fun homeTagKeepsItsPromptWhenTheAddressListFails() {
        logIn("13800070009")
        // Makes the stub server fail the address list call for this test.
        StubServer.failing("customer/address/index")
        val thread = Thread.currentThread()
        val handler = thread.uncaughtExceptionHandler
        val uncaught = mutableListOf<Throwable>()
        // Collects anything thrown on the test thread while the failed answer is handled, instead
        // of letting it end the test. The old handler is put back in finally.
        thread.setUncaughtExceptionHandler { _, e -> uncaught += e }
        try {
            val main = openHome()
            waitFor { main.text(R.id.tvAddress) == "点击选择收货地址" }
            idle(1000) // the failed answer is handled
        } finally {
            thread.uncaughtExceptionHandler = handler
        }
        // Nothing was thrown while the failure was handled.
        assertEquals(emptyList<Throwable>(), uncaught)
        assertNull(ShadowDialog.getLatestDialog()) // neither the chooser nor the prompt to add one
        // No default address was stored.
        assertNull(DefaultAddressService.get())
    }

    @Test
    fun warehouseAreasAreCachedWhereTheyAreRead() {
        // These calls run without a login.
        val model = WarehouseAreaModel()
        assertTrue(model.copyAssetToLocalStore()) // the start copies the app's areas
        // The bundled areas are read back from the cache by their key.
        var cached = model.getWarehouseAreaByDistrictFromLocalCache(app, "350702").blockingFirst()
        assertEquals(listOf("延平滨江仓", "延平站前仓"), cached.data!!.warehouseList!!.map { it.name })
        val fromServer = model.getWarehouseAreaByDistrictFromServer("350702", 0).blockingFirst().data!!
        // Saves the server's answer under a second key that had nothing cached. Saving runs
        // asynchronously, so the test polls until a read returns 200.
        model.saveWarehouseAreaByDistrictToLocalCache(app, "350703", fromServer)
        waitFor { model.getWarehouseAreaByDistrictFromLocalCache(app, "350703").blockingFirst().code == 200 }
        cached = model.getWarehouseAreaByDistrictFromLocalCache(app, "350703").blockingFirst()
        // Compares each warehouse id and the size of its area, not the whole objects.
        assertEquals(fromServer.warehouseList!!.map { it.id to it.area!!.size }, cached.data!!.warehouseList!!.map { it.id to it.area!!.size })
    }
}
