/*
 * Shows a horizontal, snapping strip of coupons above a two-column product grid, both filled from
 * one response that NewerGiftModel fetches. initView installs the two adapters and the list
 * decorations. initData then subscribes to the request and casts those same adapters back to load
 * the data, so initView must have run first. Tapping a product with an id opens its detail screen.
 */
package com.priririx.dapei.activity.newergift

import android.content.Context
import android.content.Intent
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.priririx.dapei.R
import com.priririx.dapei.activity.gooddetail.GoodsDetailsActivity
import com.priririx.dapei.bean.dto.NewerGiftCouponDTO
import com.priririx.dapei.bean.dto.NewerGiftProductDTO
import com.github.rubensousa.gravitysnaphelper.GravitySnapHelper
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import kotlinx.android.synthetic.main.activity_newer_gift.*
import tech.pririnor.common.base.BaseActivity
import tech.pririnor.common.base.BasePresenter
import tech.pririnor.common.bean.ResponseBean
import tech.pririnor.common.extension.load
import tech.pririnor.common.extension.setOnClickListener
import tech.pririnor.common.extension.setThru
import tech.pririnor.common.helper.Live
import tech.pririnor.common.util.BarUtils
import tech.pririnor.common.util.WidgetUtils

class NewerGiftActivity : BaseActivity<BasePresenter>() {
    /**
     * Holds the data source. No presenter is used (obtainPresenter returns null), so the activity
     * talks to this model directly.
     */
    private val model = NewerGiftModel()
    override fun setContentViewResId() = R.layout.activity_newer_gift

    override fun initView() {
        BarUtils.setStatusBarLightMode(this, false)
        iv_back.setOnClickListener(1000, {
            finish()
        })
        rcvCoupon.setHasFixedSize(true)
        rcvCoupon.layoutManager = LinearLayoutManager(
            rcvCoupon.context,
            LinearLayoutManager.HORIZONTAL,
            false
        )
        val couponAdapter = CouponAdapter()
        rcvCoupon.adapter = couponAdapter
        // leading spacer before the first coupon
        val headerView = View(rcvCoupon.context)
        // The spacer has no content, so its minimum width of 10dp converted to pixels is the whole
        // inset before the first coupon.
        headerView.minimumWidth = WidgetUtils.dp2px(rcvCoupon.context, 10f).toInt()
        couponAdapter.addHeaderView(headerView, 0, LinearLayout.HORIZONTAL)
        // Start gravity snaps the leftmost coupon flush with the list's start edge after a fling
        // stops.
        GravitySnapHelper(Gravity.START).attachToRecyclerView(rcvCoupon)
        rcvCoupon.isNestedScrollingEnabled = false
        rcvProduct.setHasFixedSize(true)
        rcvProduct.layoutManager = GridLayoutManager(rcvProduct.context, 2)
        // The HORIZONTAL decoration inserts its drawable's width after each item, and the VERTICAL
        // one inserts its drawable's height below each item. Together they space both the columns
        // and the rows of the grid.
        val widthDecoration =
            DividerItemDecoration(rcvProduct.context, DividerItemDecoration.HORIZONTAL)
        widthDecoration.setDrawable(
            WidgetUtils.getDrawable(
                rcvProduct.context,
                R.drawable.shape_width_10
            )
        )
        val heightDecoration =
            DividerItemDecoration(rcvProduct.context, DividerItemDecoration.VERTICAL)
        heightDecoration.setDrawable(
            WidgetUtils.getDrawable(
                rcvProduct.context,
                R.drawable.shape_height_10
            )
        )
        rcvProduct.addItemDecoration(widthDecoration)
        rcvProduct.addItemDecoration(heightDecoration)
        rcvProduct.adapter = ProductAdapter()
    }

    override fun initData() {
        // The chain observes results on the main thread and is tied to the activity lifecycle. It
        // drops any response whose code is not SUCCESS, so a failed load leaves both lists as they
        // were.
        model.getNewerGiftData()
            .observeOn(AndroidSchedulers.mainThread())
            .compose(Live.bindLifecycle(this))
            .filter {
                it.code == ResponseBean.SUCCESS
            }
            .map {
                it.data
            }.subscribe { dto ->
                (rcvCoupon.adapter as CouponAdapter).also { adapter ->
                    dto?.coupon?.let {
                        // replaceData swaps the whole list, so loading again does not append
                        // duplicates.
                        adapter.replaceData(it)
                    }
                }
                (rcvProduct.adapter as ProductAdapter).also { adapter ->
                    dto?.list?.let {
                        adapter.replaceData(it)
                    }
                }
            }
    }

    override fun obtainPresenter(): BasePresenter? {
        return null
    }

    class CouponAdapter :
        BaseQuickAdapter<NewerGiftCouponDTO, BaseViewHolder>(R.layout.layout_newer_gift_coupon_item) {
        override fun convert(helper: BaseViewHolder, item: NewerGiftCouponDTO) {
            // Views are looked up by id on every bind rather than cached in the holder.
            helper.itemView.also { itemView ->
                itemView.findViewById<TextView>(R.id.tvPrice).text = item.coupon_money
                itemView.findViewById<TextView>(R.id.tvDes).text = item.coupon_name
            }
        }
    }

    class ProductAdapter :
        BaseQuickAdapter<NewerGiftProductDTO, BaseViewHolder>(R.layout.layout_newer_gift_product_item) {
        override fun convert(helper: BaseViewHolder, item: NewerGiftProductDTO) {
            helper.itemView.also { itemView ->
                itemView.findViewById<ImageView>(R.id.ivProductImage).load(item.image)
                // A null name or special price shows as empty text instead of the word null.
                itemView.findViewById<TextView>(R.id.tvProductName).text = item.name ?: ""
                itemView.findViewById<TextView>(R.id.tvProductSpecialPrice).text =
                    item.special_price ?: ""
                itemView.findViewById<TextView>(R.id.tvProductPrice).text = "￥${item.price}"
                itemView.findViewById<TextView>(R.id.tvProductPrice).setThru()

                itemView.setOnClickListener {
                    // Without a product_id the tap is ignored, because the details screen needs an
                    // id.
                    val productId = item.product_id ?: return@setOnClickListener
                    GoodsDetailsActivity.startActivity(itemView.context, productId)
                }
            }

        }
    }

    companion object {
        /**
         * Starts the screen with no extras; all content comes from the request made in initData.
         */
        fun startActivity(context: Context) {
            context.startActivity(Intent(context, NewerGiftActivity::class.java))
        }
    }
}
