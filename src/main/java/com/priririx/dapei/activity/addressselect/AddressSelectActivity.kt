/*
 * Runs a map screen where the user picks a point of interest, either from the nearby list or from
 * keyword search results, and hands the result back to the calling fragment. The presenter from
 * obtainPresenter registers callbacks through the setOn... methods. Those lambdas are kept in
 * nullable fields and read only when a list item is clicked or the search text changes, so an
 * event before registration does nothing. Both lists use the nested Adapter, and replacePoiData
 * and replaceSearchResult cast each RecyclerView's adapter to it. So initPoiListView and
 * initSearchResultList must run before any data is replaced.
 */
package com.priririx.dapei.activity.addressselect

import android.app.Activity
import android.content.Intent
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.baidu.mapapi.SDKInitializer
import com.baidu.mapapi.map.MapView
import com.baidu.mapapi.search.core.PoiInfo
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.priririx.dapei.R

import tech.pririnor.common.base.BaseActivity
import tech.pririnor.common.extension.gone
import tech.pririnor.common.extension.hide
import tech.pririnor.common.extension.show
import tech.pririnor.common.util.WidgetUtils

class AddressSelectActivity : BaseActivity<AddressSelectContract.Presenter>(), AddressSelectContract.View {
    private var poiClickListener: ((poi: PoiInfo) -> Unit)? = null
    private var inputSearchAddressListener: ((String) -> Unit)? = null
    private var searchResultClickListener: ((PoiInfo) -> Unit)? = null

    override fun obtainPresenter(): AddressSelectContract.Presenter {
        return AddressSelectPresenter(this)
    }

    companion object {
        fun start(fragment: Fragment, requestCode: Int) {
            // A fragment with no context returns here without launching anything, so no result
            // will arrive for requestCode.
            val context = fragment.context ?: return
            fragment.startActivityForResult(Intent(context, AddressSelectActivity::class.java), requestCode)
        }
    }

    override fun setContentViewResId(): Int {
        //在setContentView()之前初始化百度SDK
        SDKInitializer.initialize(applicationContext);
        return R.layout.activity_address_select
    }

    override fun getMapView() = findViewById<MapView>(R.id.map)

    override fun initToolbar() {
        findViewById<View>(R.id.toolbar_back).setOnClickListener { finish() }
        findViewById<TextView>(R.id.toolbar_title).apply {
            text = context.getString(R.string.selectCommunity)
            visibility = View.VISIBLE
        }
        findViewById<View>(R.id.iv_search).hide()
    }

    override fun setOnPoiClickListener(listener: (poi: PoiInfo) -> Unit) {
        this.poiClickListener = listener
    }

    override fun initPoiListView() {
        findViewById<RecyclerView>(R.id.rcvPoi).let { view ->
            view.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
            Adapter().let { adapter ->
                adapter.openLoadAnimation()
                // The position indexes adapter.data, so the clicked item comes from the latest
                // replaceData call. poiClickListener is read at click time, so a listener set
                // after this setup still takes effect.
                adapter.setOnItemClickListener { _, _, position ->
                    poiClickListener?.invoke(adapter.data[position])
                }
                view.adapter = adapter
            }
            view.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL).apply {
                setDrawable(WidgetUtils.getDrawable(view.context, R.drawable.shape_height_1))
            })
        }
    }

    /**
     * 显示Poi点列表
     */
    override fun replacePoiData(datas: List<PoiInfo>) {
        // The empty prompt is toggled before the rows are replaced. An empty list shows
        // tvEmptyPoiPrompt and clears every row.
        showEmptyPoiListView(datas.isEmpty())
        (findViewById<RecyclerView>(R.id.rcvPoi).adapter as Adapter).replaceData(datas)
    }

    override fun setOnInputSearchAddress(listener: (String) -> Unit) {
        this.inputSearchAddressListener = listener
    }

    override fun setOnSearchClickListener(listener: (String) -> Unit) {
        findViewById<TextView>(R.id.tv_search).setOnClickListener {
            // The input is trimmed first, so a field holding only spaces gives an empty string and
            // the listener is not called.
            findViewById<EditText>(R.id.et_search).text.trim().toString().let {
                if (it.isNotEmpty()) {
                    listener(it)
                }
            }
        }
    }

    override fun initSearchView() {
        // clearInput fires afterTextChanged with empty text, which already clears the results. The
        // explicit replaceSearchResult(null) here does the same again.
        findViewById<ImageView>(R.id.iv_clear).setOnClickListener {
            clearInput()
            replaceSearchResult(null)
        }
        findViewById<EditText>(R.id.et_search).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                // This runs after every edit, including the setText("") in clearInput. An empty
                // trimmed keyword clears the search results and hides the clear button. The
                // keyword, empty or not, is still passed to inputSearchAddressListener.
                val keyword = s.trim().toString()
                if (keyword.isNotEmpty()) {
                    findViewById<ImageView>(R.id.iv_clear).show()
                } else {
                    replaceSearchResult(null)
                    findViewById<ImageView>(R.id.iv_clear).gone()
                }
                inputSearchAddressListener?.invoke(keyword)
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

        })
    }

    override fun clearInput() {
        findViewById<EditText>(R.id.et_search).setText("")
    }

    /**
     * A null list is handled like an empty one, so callers can pass null to clear the search
     * results.
     */
    override fun replaceSearchResult(poiList: List<PoiInfo>?) {
        (findViewById<RecyclerView>(R.id.rcv_search).adapter as Adapter).let { adapter ->
            if (poiList == null) {
                adapter.replaceData(listOf())
            } else {
                adapter.replaceData(poiList)
            }
        }
    }

    override fun setOnSearchResultClickListener(listener: (PoiInfo) -> Unit) {
        this.searchResultClickListener = listener
    }

    override fun initSearchResultList() {
        findViewById<RecyclerView>(R.id.rcv_search).let { view ->
            view.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
            view.adapter = Adapter().let {
                it.openLoadAnimation()
                it.setOnItemClickListener { _, _, position ->
                    searchResultClickListener?.invoke(it.data[position])
                }
                // return@let gives the configured adapter to the assignment, the same as ending
                // the block with it.
                return@let it
            }
        }
        // Unlike the POI list, this divider keeps its default drawable.
        findViewById<RecyclerView>(R.id.rcv_search).addItemDecoration(
            DividerItemDecoration(this, DividerItemDecoration.VERTICAL)
        )
    }

    override fun finish(intent: Intent) {
        // The given intent is delivered under RESULT_CANCELED, so the caller's onActivityResult
        // receives this data with that code before the screen closes.
        setResult(Activity.RESULT_CANCELED, intent)
        finish()
    }

    override fun showEmptyPoiListView(show: Boolean) {
        if (show) {
            findViewById<TextView>(R.id.tvEmptyPoiPrompt).show()
        } else {
            findViewById<TextView>(R.id.tvEmptyPoiPrompt).gone()
        }
    }

    /**
     * Binds each PoiInfo row to its name and address text views. One instance backs the POI list
     * and another backs the search list.
     */
    class Adapter : BaseQuickAdapter<PoiInfo, BaseViewHolder>(R.layout.layout_poi_list_item) {

        override fun convert(helper: BaseViewHolder, item: PoiInfo) {
            helper.itemView.run {
                findViewById<TextView>(R.id.tv_item_name).text = item.name
                findViewById<TextView>(R.id.tv_item_location).text = item.address
            }
        }
    }
}
