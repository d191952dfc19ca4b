/*
 * Binds GoodsDTO items into list rows that show image, name, price, a stock prompt and an
 * OpenButton quantity stepper tied to the shared cart in CartModelNew. convert reads the row's
 * cart count and caps the stepper at the smaller of stock and purchase limit. It writes stepper
 * changes back through CartModelNew.setGoodsNum and then invokes onItemSelectNumChangedListener.
 * Each bound row registers a cart-update observer keyed by its itemView, and onViewRecycled
 * removes it. mCouldChange and isOpenButtonVisible are only read while binding, so changing them
 * needs a refresh before rows reflect it.
 */
package com.priririx.dapei.adapter.recyclerview

import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.LifecycleOwner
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
import tech.pririnor.common.extension.observe
import tech.pririnor.common.extension.setOnClickListener
import tech.pririnor.common.extension.show
import tech.pririnor.common.util.WidgetUtils
import tech.pririnor.view.OpenButton

class ActivityGoodsAdapter(
    private val lifecycleOwner: LifecycleOwner
) : BaseQuickAdapter<GoodsDTO, BaseViewHolder>(R.layout.layout_activity_goods_item) {

    /**
     * When data is mData itself, clearing first would empty both sides before addAll, so the copy
     * is skipped and only the notify runs.
     */
    fun replaceData(data: List<GoodsDTO>) {
        // if asked to update same data, leave it
        if (data !== mData) {
            mData.clear()
            mData.addAll(data)
        }
        notifyDataSetChanged()
    }

    fun refresh() {
        // Nothing is bound yet when mData is null or empty, so no redraw is requested.
        if (mData.isNullOrEmpty()) {
            return
        }
        this.notifyDataSetChanged()
    }

    /**
     * Appends to the backing list and then passes that same list to replaceData, which takes the
     * no-copy path and only notifies.
     */
    fun loadMoreData(data: List<GoodsDTO>) {
        getData().addAll(data)
        replaceData(getData())
    }

    /**
     * Together with a non-empty login token, this decides at bind time whether the stepper accepts
     * changes.
     */
    var mCouldChange = true
    var onItemSelectNumChangedListener: ((num: Int, goodsId: String, isAdd: Boolean) -> Unit)? =
        null

    private var isOpenButtonVisible = true

    fun setOpenButtonVisible(visible: Boolean) {
        isOpenButtonVisible = visible
    }

    override fun convert(helper: BaseViewHolder, item: GoodsDTO) {
        val itemView = helper.itemView
        itemView.findViewById<ImageView>(R.id.iv).load(item.image)

        //用户限购相关，以新用户限购优先
        val isNewerLimited = item.isNewerLimit == 1
        if (isNewerLimited) {
            itemView.findViewById<View>(R.id.vNewerLimitFlag).show()
        } else {
            itemView.findViewById<View>(R.id.vNewerLimitFlag).gone()
        }

        //计算出最大数量
        var limitNum =
            if (isNewerLimited) item.newerLimitNumber ?: 1 else // 新用户限购
                if (item.limitNumber == null || item.limitNumber == 0) { // 无限购
                    // A null or zero limitNumber means no purchase limit. A new-user limited item
                    // with no newerLimitNumber falls back to a limit of 1.
                    Int.MAX_VALUE
                } else item.limitNumber!! // 正常商品限购

        val stockNum = item.stock ?: kotlin.Int.MAX_VALUE  // 库存数量
        // For example, stock 5 and limit 3 give a maximum of 3, while a null stock with no limit
        // gives Int.MAX_VALUE.
        val maxNum = kotlin.math.min(stockNum, limitNum) // 最大数量
        // A negative stock would otherwise become a negative stepper cap, so it is clamped to 0.
        val maxNumVisible = if (maxNum < 0) 0 else maxNum // 逻辑最大数量
        itemView.findViewById<TextView>(R.id.tv_title).text = item.name
        itemView.findViewById<TextView>(R.id.tv_subtitle).text = item.desc
        itemView.findViewById<TextView>(R.id.tv_unit).text = item.unit ?: ""
        setPrice(
            itemView.findViewById(R.id.tv_price),
            item.price,
            item.specialPrice,
        )

        itemView.setOnClickListener(1000L) {
            GoodsDetailsActivity.startActivity(itemView.context, item.goodsId)
        }
        // 加减器数量
        val cartNum = CartModelNew.getGoodsNum(item.goodsId)

        //库存提醒
        val tvStockNumPrompt: TextView = itemView.findViewById(R.id.tvStockNumPrompt)
        // Stock of 0 or less shows the restocking text. Stock below the cart count, such as 2 in
        // stock with 4 in the cart, shows the remaining stock.
        if (stockNum <= 0) {
            tvStockNumPrompt.apply {
                show()
                text = "补货中"
            }
        } else if (stockNum < cartNum) {
            tvStockNumPrompt.apply {
                show()
                text = "库存${item.stock}件"
            }
        } else {
            tvStockNumPrompt.gone()
        }

        //是否显示加减器
        if (isOpenButtonVisible) {
            val openButton: OpenButton = itemView.findViewById(R.id.open_button)
            openButton.show()
            openButton.apply {
                setCouldChange(UserModel.getToken(context).isNotEmpty() && mCouldChange)
                setMaxNum(maxNumVisible)
                setTranslateX(WidgetUtils.dp2px(context, 30f))
                // 设置加减号图片
                setAddImageRes(R.drawable.cart_add)
                setSubImageRes(R.drawable.cart_sub)
                setTextSizeDp(17f)
                setNum(cartNum, false)  // 初始化时不触发回调
                // 数量刷新监听, one observer a row: the one of the goods it showed before goes here
                // or when the row is recycled
                CartModelNew.observeCartUpdates(itemView, lifecycleOwner) {
                    // The count is re-read when each update arrives, because other rows or screens
                    // may have changed the cart since this row was bound.
                    val cartNumMayBeZero = CartModelNew.getGoodsNum(item.goodsId)
                    setNum(cartNumMayBeZero, false)
                }
                // Without login, a tap locks the stepper and opens the login screen. Once logged
                // in, a tap unlocks a locked stepper.
                setOnClickListener {
                    if (!UserModel.isLogin(context)) {
                        setCouldChange(false)
                        context.startActivity(Intent(context, LoginActivity::class.java))
                    } else if (!isCouldChange()) {
                        setCouldChange(true)
                    }
                }
                // 加减器变化监听
                numChangeListenerList?.clear()
                // The listener list is cleared just above, so a recycled stepper keeps only this
                // item's listener. Otherwise an earlier binding would still write to another
                // goods' cart count.
                addNumChangeListener { num, isAdd ->
                    if (UserModel.getToken(context).isEmpty()) {
                        // Unlike the other setNum calls here, this one omits the false flag and
                        // uses the default.
                        this@apply.setNum(0)
                        return@addNumChangeListener
                    }
                    val isNewUserLimited = item.isNewerLimit == 1  // 是否新用户限购商品
                    if (isNewUserLimited) {
                        // Only one new-user limited goods may be in the cart. A change is accepted
                        // when none is chosen yet or it is this same goods; otherwise the stepper
                        // resets to 0 and a toast explains why.
                        if (CartModelNew.newerGoodsId == null || CartModelNew.newerGoodsId == item.goodsId) {
                            CartModelNew.setGoodsNum(num, item)
                            onItemSelectNumChangedListener?.invoke(num, item.goodsId, isAdd)
                        } else {
                            this@apply.setNum(0)
                            Toast.makeText(context, "新用户限购商品只能购买一种", Toast.LENGTH_SHORT)
                                .show()
                        }
                    } else { //非新用户限购商品
                        CartModelNew.setGoodsNum(num, item)
                        onItemSelectNumChangedListener?.invoke(num, item.goodsId, isAdd)
                    }
                }
            }
        } else {
            val openButton: OpenButton = itemView.findViewById(R.id.open_button)
            openButton.gone()
        }
    }

    override fun onViewRecycled(holder: BaseViewHolder) {
        super.onViewRecycled(holder)
        // Removing the observer keyed by this itemView stops a recycled row from reacting to the
        // goods it showed before.
        CartModelNew.stopObservingCartUpdates(holder.itemView)
    }

    private fun setPrice(tv: TextView, price: String?, specialPrice: String?) {
        // A special price counts as absent only when it is null, empty, "0" or "0.00", and the
        // regular price is shown instead.
        if (specialPrice.isNullOrEmpty() || specialPrice == "0" || specialPrice == "0.00") {
            tv.text = price
        } else {
            tv.text = specialPrice
        }
    }


}
