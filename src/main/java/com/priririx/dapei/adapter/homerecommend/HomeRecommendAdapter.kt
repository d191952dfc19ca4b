/*
 * Binds a home feed of three row kinds to views through a multi-type quick adapter: full-width
 * category blocks with a horizontal product strip, section titles, and product cards that sit side
 * by side. Each row's type ordinal picks both its layout and its grid span. Category blocks and
 * their "load more" footer fetch the category tree, build a list of sub-categories and open the
 * second-level category screen. Product cards show prices and a cart stepper that reads and writes
 * counts through CartModelNew. They also register a cart-update observer keyed by the row view,
 * and that observer is stopped when the row is recycled.
 */
package com.priririx.dapei.adapter.homerecommend

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.priririx.dapei.R
import com.priririx.dapei.activity.categorysecond.SecondCategoryActivity
import com.priririx.dapei.activity.gooddetail.GoodsDetailsActivity
import com.priririx.dapei.activity.login.LoginActivity
import com.priririx.dapei.bean.dto.CategoryDTO
import com.priririx.dapei.bean.dto.HomeRecommendCategoryDTO
import com.priririx.dapei.bean.dto.HomeRecommendProductDTO
import com.priririx.dapei.bean.vo.HomeRecommendItemVO
import com.priririx.dapei.common.CartModelNew
import com.priririx.dapei.common.UserModel
import com.priririx.dapei.constant.HomeRecommendTypeEnum
import com.priririx.dapei.helper.ProductDTOHelper
import com.priririx.dapei.model.CommonCategoryModel
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import tech.pririnor.common.bean.ResponseBean
import tech.pririnor.common.extension.hide
import tech.pririnor.common.extension.load
import tech.pririnor.common.extension.setThru
import tech.pririnor.common.extension.show
import tech.pririnor.common.extension.toast
import tech.pririnor.common.helper.Live
import tech.pririnor.common.util.WidgetUtils
import tech.pririnor.view.RightOpenToLeftAddButton

/**
 * lifecycleOwner is handed to Live.bindLifecycle for category requests, to each inner strip
 * adapter, and to CartModelNew.observeCartUpdates for product rows.
 */
class HomeRecommendAdapter(private val lifecycleOwner: LifecycleOwner, data: MutableList<HomeRecommendItemVO>) :
    BaseMultiItemQuickAdapter<HomeRecommendItemVO, BaseViewHolder>(data) {
    init {
        addItemType(HomeRecommendTypeEnum.CATEGORY_LIST.ordinal, R.layout.layout_home_recommend_category_item)
        addItemType(HomeRecommendTypeEnum.PRODUCT_LIST.ordinal, R.layout.layout_home_recommend_product_item)
        addItemType(HomeRecommendTypeEnum.PRODUCT_TITLE.ordinal, R.layout.layout_home_recommend_product_title)
        // The span lookup indexes the list passed to the constructor. On a two-span grid, category
        // blocks, titles and any unknown type take a full row, and product cards take half. For
        // example, two consecutive product items share one row.
        setSpanSizeLookup { _, pos ->
            when (data[pos].type) {
                HomeRecommendTypeEnum.CATEGORY_LIST.ordinal -> 2
                HomeRecommendTypeEnum.PRODUCT_LIST.ordinal -> 1
                HomeRecommendTypeEnum.PRODUCT_TITLE.ordinal -> 2
                else -> 2
            }
        }
    }
    /**
     * This dispatches on the same ordinals used to register the layouts, so an item whose type has
     * no branch is bound to nothing.
     */
    override fun convert(helper: BaseViewHolder, item: HomeRecommendItemVO) {
        when (item.type) {
            HomeRecommendTypeEnum.CATEGORY_LIST.ordinal -> convertCategory(helper, item)
            HomeRecommendTypeEnum.PRODUCT_LIST.ordinal -> convertProduct(helper, item)
            HomeRecommendTypeEnum.PRODUCT_TITLE.ordinal -> convertTitle(helper, item)
        }
    }

    /**
     * Title rows only clear the root padding, and their content comes entirely from the layout.
     */
    private fun convertTitle(helper: BaseViewHolder, item: HomeRecommendItemVO) {
        helper.itemView.setPadding(0,0,0,0)
    }

    private fun convertCategory(helper: BaseViewHolder, item: HomeRecommendItemVO) {
        // Rows without a category DTO are left as they are, so a recycled view keeps whatever it
        // showed before.
        val itemData = item.homeRecommendCategoryDTO ?: return
        helper.itemView.run {
            //初始化数据
            setPadding(0,0,0,0)
            val ivCategoryBanner = findViewById<ImageView>(R.id.ivCategoryBanner)
            ivCategoryBanner.load(itemData.banner_image,R.drawable.home_recommend_category_banner_placeholder)
            val rcvCategoryProduct = findViewById<RecyclerView>(R.id.rcvCategoryProduct)
            rcvCategoryProduct.run {
                // A new layout manager and a new inner adapter are set on every bind, so the strip
                // never carries products or a footer over from the category it showed before.
                layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
                setHasFixedSize(true)
                val adapter = HomeRecommendCategoryProductAdapter(lifecycleOwner)
                adapter.openLoadAnimation()
                this.adapter = adapter
                // The RecyclerView itself survives rebinding while its adapter is replaced.
                // Without this check, each bind would add one more divider and widen the gaps.
                if (itemDecorationCount == 0){
                    val decoration = DividerItemDecoration(context, RecyclerView.HORIZONTAL).apply {
                        setDrawable(WidgetUtils.getDrawable(context,R.drawable.shape_width_5))
                    }
                    addItemDecoration(decoration)
                }
                // The footer is inflated without a parent. Because the adapter is new on each
                // bind, it holds exactly one footer at index 0, laid out horizontally.
                val loadMore = LayoutInflater.from(context).inflate(R.layout.layout_home_recommend_category_product_load_more, null)
                loadMore.setOnClickListener {
                    gotoCategoryList(context, itemData)
                }
                adapter.addFooterView(loadMore,0,LinearLayout.HORIZONTAL)
                //数据回填
                if (!itemData.product.isNullOrEmpty()){
                    adapter.replaceData(itemData.product!!)
                }
            }
            // Tapping anywhere on the block does the same thing as the footer.
            setOnClickListener {
                gotoCategoryList(context, itemData)
            }
        }
    }

    /**
     * A null category_id ends the call silently. Each tap starts a new request, and its result is
     * delivered on the main thread.
     */
    private fun gotoCategoryList(context: Context, itemData: HomeRecommendCategoryDTO) {
        if (itemData.category_id == null) return
        val categoryId = itemData.category_id!!
        CommonCategoryModel.getCategory(categoryId)
            .observeOn(AndroidSchedulers.mainThread())
            .compose(Live.bindLifecycle(lifecycleOwner))
            .subscribe { response ->
                if (response?.code == null || response.code != ResponseBean.SUCCESS) {
                    context.toast(response?.message ?: "获取分类标签失败")
                    return@subscribe
                }
                val result = response.data
                // Null data or an empty category list stops here without any feedback.
                val categoryDTOS = result?.category ?: return@subscribe
                if (categoryDTOS.isNullOrEmpty()) return@subscribe
                // "全部" entry first, followed by the children of every category
                val categoryItemDTOS = ArrayList<CategoryDTO.CategoryItemDTO>().apply {
                    add(
                        CategoryDTO.CategoryItemDTO(
                            categoryId,
                            1,
                            "全部",
                            itemData.parent_id ?: "0",
                            itemData.image ?: "",
                            null
                        )
                    )
                    categoryDTOS.forEach { dto ->
                        dto.child?.let { addAll(it) }
                    }
                }
                // selected wraps the whole list as its children and takes the tapped block's name.
                // Its id comes from the first entry, which is always the tapped categoryId because
                // "全部" is added first.
                val selected = CategoryDTO.CategoryItemDTO(
                    categoryItemDTOS.first().categoryId,
                    3,
                    itemData.name ?: "",
                    itemData.category_id ?: "",
                    itemData.image ?: "",
                    categoryItemDTOS
                )
                // The screen is opened with the first entry's id, 0, the wrapper and the block's
                // name.
                SecondCategoryActivity.startActivity(
                    context,
                    categoryItemDTOS.first().categoryId,
                    0,
                    selected,
                    itemData.name ?: ""
                )
            }
    }

    /**
     * Rows without a DTO or a product_id are left unbound.
     */
    private fun convertProduct(helper: BaseViewHolder, item: HomeRecommendItemVO) {
        val itemData = item.homeRecommendProductDTO
        if (itemData == null || itemData.product_id == null) return
        helper.itemView.run {
            // Padding alternates by the item's index in the whole data list, and that index counts
            // category and title rows too. An even index gets 5dp left and 12dp right; an odd
            // index gets the reverse. indexOf uses equality, so equal items all take the parity of
            // the first match.
            if (data.indexOf(item) % 2 == 0){
                setPadding(WidgetUtils.dp2px(context,5f).toInt(),0,WidgetUtils.dp2px(context,12f).toInt(),0)
            }else{
                setPadding(WidgetUtils.dp2px(context,12f).toInt(),0,WidgetUtils.dp2px(context,5f).toInt(),0)
            }
            setOnClickListener {
                GoodsDetailsActivity.startActivity(context, itemData.product_id!!)
            }
            findViewById<ImageView>(R.id.ivProductImage).load(itemData.image)
            findViewById<TextView>(R.id.tvProductName).text = itemData.name + "(${itemData.smallest_unit})"
            // The special price is used unless it is null, blank, "0" or "0.00". For example, a
            // special price of "9.90" with a price of "12.00" shows ￥9.90 beside a struck-through
            // ￥12.00.
            if (itemData.special_price.isNullOrBlank() || itemData.special_price == "0" || itemData.special_price == "0.00") {
                findViewById<TextView>(R.id.tvProductPrice).text = "￥${itemData.price}"
                findViewById<TextView>(R.id.tvOriginalPrice).hide()
                findViewById<ImageView>(R.id.ivOriginalPrice).hide()
            } else {
                findViewById<TextView>(R.id.tvProductPrice).text = "￥${itemData.special_price}"
                findViewById<TextView>(R.id.tvOriginalPrice).show()
                findViewById<ImageView>(R.id.ivOriginalPrice).show()
                findViewById<TextView>(R.id.tvOriginalPrice).text = "￥${itemData.price}"
                findViewById<TextView>(R.id.tvOriginalPrice).setThru()
            }
            // The stepper is fully reconfigured on each bind because recycled views keep the
            // settings of their previous product.
            val btn = findViewById<RightOpenToLeftAddButton>(R.id.rob)
            btn.setCouldChange(true)
            btn.setAddImageRes(R.drawable.cart_add)
            btn.setSubImageRes(R.drawable.cart_sub)
            btn.setTranslateX(WidgetUtils.dp2px(btn.context,25f))
            btn.setTextSizeDp(14f)
            btn.setNum(CartModelNew.getGoodsNum(itemData.product_id!!),false)
            // keep the shown count in sync with cart updates, one observer a row: the one of the
            // product it showed before goes here or when the row is recycled
            CartModelNew.observeCartUpdates(this, lifecycleOwner) {
                btn.setNum(CartModelNew.getGoodsNum(itemData.product_id!!),false)
            }
            // 根据是否有新用户限购和库存数量设置最大可加入购物车的数量
            val min = minOf(
                itemData.qty ?: Int.MAX_VALUE,
                (if (itemData.is_new_customer_limit == 1) itemData.new_customer_limit_num ?: 1
                else if (itemData.customer_limit_num == 0 || itemData.customer_limit_num == null) Int.MAX_VALUE
                else itemData.customer_limit_num!!)
            )
            // The cap is the smaller of stock and the purchase limit. A missing qty means
            // unlimited stock. Items with a new-customer limit use new_customer_limit_num,
            // defaulting to 1; otherwise a customer_limit_num of 0 or null means no limit. For
            // example, qty 8 with a new-customer limit of 2 gives 2, and a negative stock is
            // clamped to 0.
            btn.setMaxNum(if (min < 0) 0 else min)
            // An empty token resets the count to 0 and opens login. A new-customer-limited item is
            // also reset, with a toast, when CartModelNew already records a different newer
            // product; a null newerGoodsId lets the first such product through. Otherwise the new
            // count is written to the cart.
            btn.setNumChangeListener { num, _ ->
                if (UserModel.getToken(btn.context).isEmpty()) { // 未登录
                    btn.setNum(0)
                    btn.context.startActivity(Intent(btn.context, LoginActivity::class.java))
                } else if (
                    itemData.is_new_customer_limit == 1 &&
                    CartModelNew.newerGoodsId != null &&
                    CartModelNew.newerGoodsId != itemData.product_id
                ) { // 当前要添加新用户限购的商品且不是已经加入的那个商品
                    btn.setNum(0)
                    Toast.makeText(btn.context, "新用户限购商品只能购买一种", Toast.LENGTH_SHORT).show()
                } else { // 已经登录
                    // The cart receives the product converted to its goods form along with the
                    // requested count.
                    CartModelNew.setGoodsNum(num, ProductDTOHelper.parseToGoodsDTO(itemData))
                }
            }
        }
    }

    /**
     * The removal is keyed by the item view, the same key given to observeCartUpdates during
     * binding.
     */
    override fun onViewRecycled(holder: BaseViewHolder) {
        super.onViewRecycled(holder)
        CartModelNew.stopObservingCartUpdates(holder.itemView)
    }
}
