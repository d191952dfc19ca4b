/*
 * Binds recommended products into list rows that show image, name, unit, price, a stock prompt and
 * a cart-quantity badge. A signed-in user can add one unit per tap, up to a per-item ceiling. Cart
 * quantities live in CartModelNew: each bind reads the current count, registers an observer keyed
 * by the row view, and onViewRecycled removes it, so observers follow row views rather than items.
 * getMaxNum folds the new-customer limit, the customer limit and stock into the single ceiling
 * that both add buttons check.
 */
package com.priririx.dapei.adapter.homerecommend

import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.priririx.dapei.R
import com.priririx.dapei.activity.gooddetail.GoodsDetailsActivity
import com.priririx.dapei.activity.login.LoginActivity
import com.priririx.dapei.bean.dto.HomeRecommendProductDTO
import com.priririx.dapei.common.CartModelNew
import com.priririx.dapei.common.UserModel
import com.priririx.dapei.helper.ProductDTOHelper
import com.priririx.dapei.helper.ProductPriceHelper

import tech.pririnor.common.extension.gone
import tech.pririnor.common.extension.load
import tech.pririnor.common.extension.observe
import tech.pririnor.common.extension.show
import tech.pririnor.common.util.WidgetUtils

/**
 * lifecycleOwner is handed to each cart observer registration made in convert.
 */
class HomeRecommendCategoryProductAdapter(private val lifecycleOwner: LifecycleOwner) :
    BaseQuickAdapter<HomeRecommendProductDTO, BaseViewHolder>(R.layout.layout_home_recommend_category_product_item) {

    override fun convert(helper: BaseViewHolder, item: HomeRecommendProductDTO) {
        // Items without a product id are not bound at all, and the later !! reads rely on this
        // check.
        item.product_id ?: return
        helper.let {
            it.itemView.let { itemView ->
                itemView.setOnClickListener {
                    GoodsDetailsActivity.startActivity(itemView.context, item.product_id!!)
                }

                val itemLayoutParams = itemView.layoutParams as RecyclerView.LayoutParams
                // 在首位需要左偏距
                itemLayoutParams.marginStart = if (helper.adapterPosition == 0)
                    WidgetUtils.dp2px(itemView.context, 12f).toInt()
                else
                    0

                itemView.layoutParams = itemLayoutParams

                // This is computed once per bind, and both tap handlers compare against this
                // captured value.
                val limitNum = getMaxNum(item)
                // A ceiling of 0, for example from zero or negative stock, shows the stock prompt.
                // Any positive ceiling hides the prompt again on reused views.
                if (limitNum <= 0) {
                    itemView.findViewById<TextView>(R.id.tvStockNumPrompt).show()
                    itemView.findViewById<TextView>(R.id.tvStockNumPrompt).text = "\u8865\u8d27\u4e2d"
                } else {
                    itemView.findViewById<TextView>(R.id.tvStockNumPrompt).gone()
                }

                // This is read once for the immediate badge state, which is set after the observer
                // is registered.
                val numInCart = CartModelNew.getGoodsNum(item.product_id!!)
                // This keeps the cart badge in step with later cart changes, one observer a row
                // view: the one of the item it showed before goes here or when the row is
                // recycled. The block below sets the initial state immediately.
                CartModelNew.observeCartUpdates(itemView, lifecycleOwner) {
                    val goodsNum = CartModelNew.getGoodsNum(item.product_id!!)
                    if (goodsNum != 0) {
                        itemView.findViewById<TextView>(R.id.tvProductCart).show()
                        itemView.findViewById<TextView>(R.id.tvProductCart).text = goodsNum.toString()
                    } else {
                        itemView.findViewById<TextView>(R.id.tvProductCart).gone()
                    }
                }

                if (numInCart != 0) {
                    itemView.findViewById<TextView>(R.id.tvProductCart).show()
                    itemView.findViewById<TextView>(R.id.tvProductCart).text = numInCart.toString()
                } else {
                    itemView.findViewById<TextView>(R.id.tvProductCart).gone()
                }

                itemView.findViewById<TextView>(R.id.tvProductCart).setOnClickListener {
                    if (UserModel.getToken(itemView.context).isEmpty()) {
                        // 需要登录才可以操作购物车
                        itemView.context.startActivity(Intent(itemView.context, LoginActivity::class.java))
                        return@setOnClickListener
                    }

                    // The count is read from CartModelNew at tap time, not taken from numInCart,
                    // so repeated taps build on each other. With a limit of 3 and 3 in the cart,
                    // newNum is 4 and the tap does nothing.
                    val newNum = CartModelNew.getGoodsNum(item.product_id!!) + 1
                    if (newNum <= limitNum) {
                        CartModelNew.setGoodsNum(newNum, ProductDTOHelper.parseToGoodsDTO(item))

                        itemView.findViewById<TextView>(R.id.tvProductCart).text = newNum.toString()
                    }
                }

                itemView.findViewById<ImageView>(R.id.ivProductCart).setOnClickListener {
                    if (UserModel.getToken(itemView.context).isEmpty()) {
                        // 需要登录才可以操作购物车
                        itemView.context.startActivity(Intent(itemView.context, LoginActivity::class.java))
                        return@setOnClickListener
                    }

                    val newNum = CartModelNew.getGoodsNum(item.product_id!!) + 1
                    if (newNum <= limitNum) {
                        // The badge is gone while the count is 0, so it cannot be tapped then;
                        // this icon adds the first unit and reveals the badge.
                        itemView.findViewById<TextView>(R.id.tvProductCart).show()

                        CartModelNew.setGoodsNum(newNum, ProductDTOHelper.parseToGoodsDTO(item))

                        itemView.findViewById<TextView>(R.id.tvProductCart).text = newNum.toString()
                    }
                }

                // 图片
                val ivProductImage = itemView.findViewById<ImageView>(R.id.ivProductImage)
                ivProductImage.load(item.image)

                // 名称
                itemView.findViewById<TextView>(R.id.tvProductName).text = item.name ?: ""

                // 单位
                itemView.findViewById<TextView>(R.id.tvProductUnit).text = item.smallest_unit ?: ""

                // ProductPriceHelper picks the value from the regular and special price, and the
                // text below puts a fixed prefix before it.
                val price = ProductPriceHelper.getPrice(item.price, item.special_price)

                // 现价
                itemView.findViewById<TextView>(R.id.tvProductPrice).text = "\uFFE5$price"

            }
        }
    }

    override fun onViewRecycled(holder: BaseViewHolder) {
        super.onViewRecycled(holder)
        // Removes the observer that convert registered for this row view, so a recycled view stops
        // following the previous item's cart count.
        CartModelNew.stopObservingCartUpdates(holder.itemView)
    }

    /**
     * Returns the most units one user may hold in the cart. New-customer items use
     * new_customer_limit_num, defaulting to 1. Other items use customer_limit_num, where null or 0
     * means Int.MAX_VALUE. The result is the smaller of that and qty (null stock counts as
     * Int.MAX_VALUE), floored at 0. For example, qty 5 with customer limit 0 gives min(5, MAX) =
     * 5, and qty -2 gives 0.
     */
    private fun getMaxNum(item: HomeRecommendProductDTO): Int {
        val maxNum = if (item.is_new_customer_limit == 1) {
            // 是新人专享时，取新人限购数量
            item.new_customer_limit_num ?: 1
        } else {
            // 非新人专享时，取限购数量，为空或为0时取最大Int值
            if (item.customer_limit_num == null || item.customer_limit_num == 0) Int.MAX_VALUE else item.customer_limit_num!!
        }

        // 最大限制数 = 库存数与单位限购数取小，负数时取0
        val min = Math.min(item.qty ?: Int.MAX_VALUE, maxNum)
        return if (min >= 0) min else 0
    }

}
