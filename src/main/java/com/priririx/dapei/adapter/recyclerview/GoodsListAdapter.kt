/*
 * Binds a list of GoodsDTO items into product rows showing image, title, prices, tags,
 * newcomer-limit badges and a quantity stepper. convert fills each row and hands off to setPrice,
 * initTagView and initAddButton. Stepper changes are checked against the login token and the
 * single newcomer-item rule before being written to CartModelNew and then reported through the
 * optional listener set by setOnItemSelectNumChangedListener. Rows are recycled, so each bind
 * resets visibility, listeners and tag adapters rather than relying on earlier state. The nested
 * TagAdapter styles each tag chip.
 */
package com.priririx.dapei.adapter.recyclerview

import android.content.Intent
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.Group
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.priririx.dapei.R
import com.priririx.dapei.activity.gooddetail.GoodsDetailsActivity
import com.priririx.dapei.activity.login.LoginActivity
import com.priririx.dapei.bean.dto.GoodsDTO
import com.priririx.dapei.common.CartModelNew
import com.priririx.dapei.common.UserModel

import tech.pririnor.common.extension.gone
import tech.pririnor.common.extension.load
import tech.pririnor.common.extension.setOnClickListener
import tech.pririnor.common.extension.setThru
import tech.pririnor.common.extension.show
import tech.pririnor.common.util.WidgetUtils
import tech.pririnor.view.RightOpenToLeftAddButton

class GoodsListAdapter :
    BaseQuickAdapter<GoodsDTO, BaseViewHolder>(R.layout.layout_home_hot_item) {

    /**
     * Called after an accepted quantity change with the new count, the goods id and whether the
     * change was an increase; null means nobody is told.
     */
    private var onItemSelectNumChangedListener: ((num: Int, goodsId: String, isAdd: Boolean)->Unit)? = null

    /**
     * The identity check matters when the argument is the adapter's own list, as loadMoreData
     * passes: clearing it first would empty the source too and leave no rows.
     */
    fun replaceData(data: List<GoodsDTO>) {
        if (data !== mData) {
            mData.clear()
            mData.addAll(data);
        }
        notifyDataSetChanged()
    }

    /**
     * Appends to the backing list, then goes through replaceData only to trigger a full refresh,
     * since the identity check skips the copy.
     */
    fun loadMoreData(data: List<GoodsDTO>) {
        this.data.addAll(data)
        replaceData(this.data)
    }
    fun setOnItemSelectNumChangedListener(listener: ((num: Int, goodsId: String, isAdd: Boolean)->Unit)) {
        this.onItemSelectNumChangedListener = listener
    }
    override fun convert(helper: BaseViewHolder, item: GoodsDTO) {
        with(helper.itemView) {
            findViewById<ImageView>(R.id.iv).load(item.image)
            // Only isNewerLimit == 1 shows the three newcomer views, and the prompt falls back to
            // 1 when newerLimitNumber is null. Any other value, null included, hides them, so a
            // recycled row never keeps a previous item's badge.
            if (item.isNewerLimit != null && item.isNewerLimit == 1) {
                if (item.isNewerLimit == 1) {
                    findViewById<TextView>(R.id.tvNewerLimitIcon).show()
                    findViewById<ImageView>(R.id.tvNewerLimitTag).show()
                    findViewById<TextView>(R.id.tvNewerLimitPrompt).show()
                    findViewById<TextView>(R.id.tvNewerLimitPrompt).text =
                        "每单仅限${item.newerLimitNumber ?: 1}份优惠"
                }
            } else {
                findViewById<TextView>(R.id.tvNewerLimitIcon).gone()
                findViewById<ImageView>(R.id.tvNewerLimitTag).gone()
                findViewById<TextView>(R.id.tvNewerLimitPrompt).gone()
            }
            findViewById<TextView>(R.id.tv_title).text = "${item.name}[${item.unit}]"
            findViewById<TextView>(R.id.tv_subtitle).text = item.desc
            val tvPrice = findViewById<TextView>(R.id.tv_price)
            val tvOriginalPrice = findViewById<TextView>(R.id.tv_original_price)
            setPrice(tvPrice, tvOriginalPrice, item.price, item.specialPrice)
            val rcv = findViewById<RecyclerView>(R.id.rcv)
            initTagView(rcv, item)
            setOnClickListener(1000) {
                GoodsDetailsActivity.startActivity(context, item.goodsId)
            }
            initAddButton(helper, item)
            // A vip price of null or exactly "0.00" counts as none; "0" would still be shown.
            if (item.vipPrice == null || item.vipPrice == "0.00") {
                findViewById<Group>(R.id.group_vip_price).gone()
            } else {
                findViewById<Group>(R.id.group_vip_price).show()
                findViewById<TextView>(R.id.tvVipPrice).text = "会员价: ${item.vipPrice}"
            }
        }
    }

    private fun initAddButton(helper: BaseViewHolder, item: GoodsDTO) = with(helper.itemView) {
        val addButton = findViewById<RightOpenToLeftAddButton>(R.id.rob)
        addButton.isCouldChange = true
        // For a newcomer-limited item the cap is newerLimitNumber, or 1 if that is null. Otherwise
        // it is limitNumber, with no cap if that is null or 0. For example, newcomer item,
        // newerLimitNumber null, stock 5 gives maxNum 1.
        val limit = (if (item.isNewerLimit == 1) item.newerLimitNumber
            ?: 1 else item.limitNumber?.takeIf { it != 0 } ?: Int.MAX_VALUE)
        val stock = item.stock ?: Int.MAX_VALUE
        // Clamps a negative result to 0, so stock -2 with no limit gives maxNum 0 instead of a
        // negative cap.
        val maxValue = kotlin.math.min(stock, limit).let {
            if (it < 0) 0 else it
        }
        addButton.maxNum = maxValue
        addButton.context.let {
            addButton.translateX = WidgetUtils.dp2px(it, 30f)
        }
        addButton.addImageRes = R.drawable.cart_add
        addButton.subImageRes = R.drawable.cart_sub
        addButton.textSizeDp = 17f
        // The stepper starts from the count already in CartModelNew, without notifying listeners,
        // so rebinding a row does not count as a user change.
        val goodsSelectNum = CartModelNew.getGoodsNum(item.goodsId)
        addButton.setNum(goodsSelectNum, false);
        helper.itemView.apply {
            findViewById<TextView>(R.id.tvStockNumPrompt).run {
                // Stock 0 or below shows the restocking text. Otherwise, if the cart already holds
                // at least the whole stock, the stock count is shown: stock 3 with 3 selected
                // shows it, stock 3 with 2 selected hides it.
                if (stock <= 0) {
                    this.show()
                    this.text = "补货中"
                } else if (stock <= goodsSelectNum) {
                    this.show()
                    this.text = "库存${item.stock}件"
                } else {
                    this.gone()
                }
            }
        }
        // The button is reused across binds, so old listeners are dropped first; without this a
        // single tap would fire listeners for every item the row once showed.
        if (addButton.numChangeListenerList != null) addButton.removeAllListener()
        addButton.addNumChangeListener { num, isAdd ->
            if (UserModel.getToken(addButton.context).isEmpty()) {
                addButton.setNum(0)
                addButton.context.startActivity(Intent(addButton.context, LoginActivity::class.java))
                return@addNumChangeListener
            }
            // Only one newcomer-limited goods may be in the cart at a time
            if (item.isNewerLimit != 1 || CartModelNew.newerGoodsId == null || CartModelNew.newerGoodsId == item.goodsId) {
                CartModelNew.setGoodsNum(num, item)
                onItemSelectNumChangedListener?.invoke(num, item.goodsId, isAdd)
            } else {
                // The rejected change is undone on the button and the user gets a toast, and
                // neither the cart nor the listener is touched.
                addButton.setNum(0)
                Toast.makeText(
                    addButton.context,
                    "新用户限购商品只能购买一种",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }


    private fun initTagView(rcv: RecyclerView, item: GoodsDTO) {
        rcv.layoutManager = LinearLayoutManager(rcv.context, RecyclerView.HORIZONTAL, false)
        rcv.setHasFixedSize(true)
        // A fresh TagAdapter is built on every bind from the item's tags with empty strings
        // dropped; a null tag list gives an empty strip.
        rcv.adapter = TagAdapter(
            mutableListOf<String>().apply {
                item.tag?.forEach {
                    if (it.isNotEmpty()) {
                        this.add(it)
                    }
                }
            }
        )
        // Recycled rows keep their decorations, so the divider is only added once; adding one per
        // bind would stack the spacing wider each time.
        if (rcv.itemDecorationCount == 0) {
            val itemDecoration = DividerItemDecoration(
                rcv.context,
                RecyclerView.HORIZONTAL
            ).apply {
                setDrawable(
                    WidgetUtils.getDrawable(
                        rcv.context,
                        R.drawable.shape_width_5
                    )
                )
            }
            rcv.addItemDecoration(itemDecoration)
        }
    }

    private fun setPrice(
        tvPrice: TextView,
        tvOriginPrice: TextView,
        price: String?,
        specialPrice: String?
    ) {
        // A special price counts as missing when null, empty, "0" or "0.00", and then only the
        // plain price shows. For example, price "12.00" with special "9.90" shows 9.90, plus
        // "￥12.00" in the original-price view styled with setThru.
        if (specialPrice.isNullOrEmpty() || specialPrice == "0" || specialPrice == "0.00") {
            tvPrice.text = price
            tvOriginPrice.gone()
        } else {
            tvPrice.text = specialPrice
            tvOriginPrice.show()
            tvOriginPrice.text = "￥$price"
            tvOriginPrice.setThru()

        }
    }

    class TagAdapter(data: List<String>) :
        BaseQuickAdapter<String, BaseViewHolder>(R.layout.text_height_20_size_10, data) {
        override fun convert(helper: BaseViewHolder, item: String) {
            val tv = helper.itemView as TextView
            val color: Int
            val drawable: Int
            // Three known tag texts get their own colour and background, and any other tag falls
            // back to the same green styling as the third.
            when (item) {
                "会员" -> {
                    color = R.color.yellowStroke
                    drawable = R.drawable.shape_corners_10_stroke_yellow
                }
                "特价" -> {
                    color = R.color.blueStroke
                    drawable = R.drawable.shape_corners_10_stroke_blue
                }
                "满减" -> {
                    color = R.color.greenStroke
                    drawable = R.drawable.shape_corners_10_stroke_green
                }
                else -> {
                    color = R.color.greenStroke
                    drawable = R.drawable.shape_corners_10_stroke_green
                }
            }
            tv.setTextColor(WidgetUtils.getColor(tv.context, color))
            tv.setBackgroundResource(drawable)
            tv.text = item
        }
    }
}
