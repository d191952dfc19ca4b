/*
 * Drives the goods detail screen: it installs adapters on the view's lists, asks the model for
 * data, and fills the screen each time the model's live data emits. Each emission is also copied
 * into a local GoodsDTO, which the quantity button hands to CartModelNew and the share callback
 * reads for title and price. Quantity changes write the count straight into CartModelNew, then
 * recompute the line total and the cart badge. Both the observer and the share callback cast list
 * adapters back to the types set in initView, so those adapters have to be in place before data
 * arrives.
 */
package com.priririx.dapei.activity.gooddetail

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.priririx.dapei.R
import com.priririx.dapei.activity.main.MainActivity
import com.priririx.dapei.bean.dto.GoodsDTO
import com.priririx.dapei.bean.dto.GoodsSimpleDTO
import com.priririx.dapei.common.CartModelNew
import com.priririx.dapei.common.ShareUtils
import com.priririx.dapei.common.UserModel
import com.priririx.dapei.helper.ProductPriceHelper
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers
import kotlin.math.min
import tech.pririnor.common.base.BasePresenter
import tech.pririnor.common.extension.load
import tech.pririnor.common.extension.observe
import tech.pririnor.common.extension.setOnClickListener
import tech.pririnor.common.util.ImageUtils
import tech.pririnor.common.util.LogUtils
import tech.pririnor.common.util.WidgetUtils
import tech.pririnor.common.widget.SharePopupWindow
import tech.pririnor.common.widget.TabLayout

class GoodsDetailsPresenter(val view: GoodsDetailsContract.View) : BasePresenter(),
    GoodsDetailsContract.Presenter {
    /**
     * Running sum of header view heights. isGetHeight makes sure the sum is scheduled at most once
     * per presenter.
     */
    private var pictureDetailsHeight: Int = 0
    private var isGetHeight: Boolean = false
    /**
     * Last quantity chosen with the open button.
     */
    private var num: Int = 0

    /**
     * Placeholder product with empty fields until the first emission overwrites them. Until then
     * the cart and share code see these empty values.
     */
    private val goodsDTO = GoodsDTO(
        "", "", "", "", null, "", view.goodsId, "", ArrayList(), "", "",
        Int.MAX_VALUE
    )

    /**
     * Created on first access, so the model's goods id is whatever view.goodsId returns at that
     * moment.
     */
    internal val model: GoodsDetailsContract.Model by lazy {
        GoodsDetailsModel(
            view.goodsId
        )
    }

    /**
     * Every list adapter is installed here, and the data observer and share callback cast those
     * adapters back to their types. This must run before getLiveData() emits or those casts fail.
     */
    override fun initView() {
        initTab()
        initScrollBar()
        initBanner()
        initDiscount()
        view.initOriginPrice()
        initRecommend()
        initAddButton()
        initToCartView()
        initShare()
        initPic()
    }

    private fun initPic() {
        view.picDetailsLayout.apply {
            layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)

            val adapter = RcvPic()
            adapter.openLoadAnimation()
            // Header views are added in array order, so they sit above every detail image.
            for (headerView in view.headerView) {
                adapter.addHeaderView(headerView)
            }
            this.adapter = adapter
        }
    }

    private fun initShare() {
        view.showShareView(true)
        view.initShareView {
            // When share is tapped, it loads the first banner URL, or the launcher icon if there
            // are no images, as a 200x200 bitmap. The blocking get() runs on the computation
            // scheduler, and with no observeOn, the subscribe block runs on that thread too.
            Observable.just(0)
                .subscribeOn(Schedulers.computation())
                .map {
                    val adapter = view.rcvBanner.adapter as BannerAdapter
                    val hasImage = adapter.data.size > 0
                    val url: Any = if (hasImage) adapter.data.first() else R.mipmap.ic_launcher
                    Glide.with(view.context).asBitmap().load(url).submit(200, 200)
                        .get()
                }
                .subscribe({ bitmap ->
                    val specialPrice = goodsDTO.specialPrice
                    // A special price counts only if it is non-null, non-empty and not "0" or
                    // "0.00". The observer uses the same test when choosing which price to
                    // display.
                    val isHasDiscount =
                        specialPrice != null && specialPrice.isNotEmpty() && specialPrice != "0" && specialPrice != "0.00"
                    val targetUrl =
                        "https://m.shop.example/share/product/info/" + view.goodsId + "?vite_cvite_c=" + UserModel.inviteCode
                    // With name "Milk", price "12.00" and special "9.90", the title is "Milk -
                    // 特价：￥9.90元，原价：￥12.00元". With special "0.00", it is "Milk - ￥12.00元".
                    val goodsTitle = if (isHasDiscount) {
                        "${goodsDTO.name} - 特价：￥${specialPrice}元，原价：￥${goodsDTO.price}元"
                    } else "${goodsDTO.name} - ￥${goodsDTO.price}元"
                    ShareUtils.shareToWeChat(
                        targetUrl,
                        goodsTitle,
                        "优选线上生活超市，新用户送166元新人礼包，快来使用吧！",
                        bitmap,
                        it == SharePopupWindow.WECHAT_TIME_LINE
                    )
                }, {
                    LogUtils.loge(it.message)
                })
        }
    }

    private fun initAddButton() {
        // Seeds the button with the quantity already held in CartModelNew for this goods id.
        val cartNum = CartModelNew.getGoodsNum(view.goodsId)
        view.setRightOpenButton(cartNum)

        view.initRightOpenButton { num, _ ->
            if (!UserModel.isLogin(view.context)) {
                view.setRightOpenButton(0)
                return@initRightOpenButton
            }
            val newerLimit = goodsDTO.isNewerLimit
            // For a new-customer-limited item, a different id already recorded in
            // CartModelNew.newerGoodsId blocks the change. The same id, or none recorded, lets it
            // through.
            if (newerLimit == 1 && CartModelNew.newerGoodsId != null && CartModelNew.newerGoodsId != view.goodsId) {
                view.setRightOpenButton(0)
                view.toast("新用户限购商品只能购买一种")
                return@initRightOpenButton
            }
            this.num = num
            CartModelNew.setGoodsNum(this.num, goodsDTO)
            // Unit price times quantity as BigDecimal. For example, 9.90 × 3 gives "29.70".
            val totalPrice = model.getProductPrice() * num.toBigDecimal()
            view.updateCartUi("$num", "$totalPrice")
            val productNum = CartModelNew.cartInfo.num
            // A cart total of 0 becomes an empty badge here. The observer passes the number
            // through unchanged, so there 0 shows as "0".
            val productStr = if (productNum > 0) productNum.toString() else ""
            view.setCartTotalProductNum(productStr)
        }
    }

    private fun initToCartView() {
        view.initToCartButton {
            gotoCart()
        }
    }

    private fun gotoCart() {
        // Opens MainActivity with true, then closes this screen.
        MainActivity.startActivity(view.context, true)
        view.finish()
    }

    private fun initTab() {
        val tabList = ArrayList<TabLayout.TabData>()
        tabList.add(TabLayout.TabData("商品"))
        tabList.add(TabLayout.TabData("详情"))
        view.initTab(tabList)
    }

    private fun initScrollBar() {
        view.initScrollListener { }
    }

    private fun initBanner() {
        view.rcvBanner.apply {
            setHasFixedSize(true)
            layoutManager =
                LinearLayoutManager(
                    view.context,
                    RecyclerView.HORIZONTAL,
                    false
                )
            adapter = BannerAdapter()
            val snapHelper = PagerSnapHelper()
            // Snapping makes each swipe settle on exactly one image.
            snapHelper.attachToRecyclerView(this@apply)
            addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    super.onScrollStateChanged(recyclerView, newState)
                    // 停止滑动后把当前页同步到指示器
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        val manager = this@apply.layoutManager as LinearLayoutManager
                        // Pages are 1-based: if first visible position 0 is at rest, page 1 is
                        // stored.
                        model.setCurrentPage(manager.findFirstVisibleItemPosition() + 1)
                        setBannerPage()
                    }
                }
            })
        }
    }

    internal fun setBannerPage() {
        // Pushes the model's current page to the indicator. The observer also calls this after the
        // banner data is replaced.
        view.setBannerIndicator(model.getPage())
    }

    private fun initDiscount() {
        view.discountView.apply {
            layoutManager = LinearLayoutManager(view.context, RecyclerView.VERTICAL, false)
            val adapter = DiscountAdapter()
            adapter.setOnItemClickListener { adapter, view, position -> }
            this.adapter = adapter
            setHasFixedSize(true)
            isNestedScrollingEnabled = true
        }
    }

    private fun initRecommend() {
        view.recommendRcv.apply {
            setHasFixedSize(true)
            layoutManager =
                LinearLayoutManager(
                    view.context,
                    RecyclerView.HORIZONTAL,
                    false
                )
            val adapter = RcvHAdapter()
            adapter.openLoadAnimation()
            // 添加头部，宽10dp，方便线
            val headerView = View(context)
            // A 10dp blank header pads the start of the row. The shape_width_10 divider then
            // separates the items.
            headerView.minimumWidth = WidgetUtils.dp2px(context, 10f).toInt()
            adapter.addHeaderView(headerView, 0, LinearLayout.HORIZONTAL)

            setAdapter(adapter)
            addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.HORIZONTAL).apply {
                setDrawable(WidgetUtils.getDrawable(context, R.drawable.shape_width_10))
            })
        }
    }

    override fun getPictureDetailsHeight(views: Array<View>): Int? {
        // Only the first call schedules the sum, posted to rcvBanner's message queue. The value is
        // returned before the posted block runs, so the first call returns 0 and later calls
        // return the accumulated height.
        if (!isGetHeight) {
            isGetHeight = true

            view.rcvBanner.post {
                for (item in views) {
                    pictureDetailsHeight += item.height
                }
            }

            LogUtils.logi("header height: $pictureDetailsHeight")
            return pictureDetailsHeight
        } else {
            LogUtils.logi("header height: $pictureDetailsHeight")
            return pictureDetailsHeight
        }
    }

    override fun observeLifeCycle(lifecycleOwner: LifecycleOwner) {
        // Null emissions are ignored. Every non-null one refreshes the whole screen.
        model.getLiveData().observe(lifecycleOwner) { dto ->
            if (dto == null) {
                return@observe
            }
            // A missing stock is treated as unlimited.
            val stock = dto.stock ?: Int.MAX_VALUE
            goodsDTO.apply {
                name = dto.name
                desc = dto.desc
                sku = dto.sku
                this.stock = stock
                // Uses the first thumbnail, or an empty string if there are none.
                image = dto.thumbnailImg.firstOrNull() ?: ""
                price = dto.priceInfo.price.value ?: "0.00"
                specialPrice = dto.priceInfo.specialPrice?.value
                unit = ""
                vipPrice = dto.priceInfo.vipPrice
                isNewerLimit = dto.newCustomer
                newerLimitNumber = dto.newerLimitNumber
                limitNumber = dto.limitNumber
            }
            // Stock of zero or below switches to the out-of-stock view.
            if (stock <= 0) {
                view.showEmptyStockView(true)
            } else {
                view.showEmptyStockView(false)
            }
            view.rcvBanner.apply {
                (adapter as BannerAdapter).replaceData(dto.thumbnailImg)
                setBannerPage()
            }
            view.setGoodsName(dto.name)
            view.setDesc(dto.desc)
            val specialPrice = dto.priceInfo.specialPrice?.value
            val priceValue = dto.priceInfo.price.value
            if (specialPrice != null && specialPrice.isNotEmpty() && specialPrice != "0"
                && specialPrice != "0.00"
            ) {
                view.setPrice(specialPrice)
                // The crossed-out original price is the price symbol followed by the raw value.
                view.setOriginPrice(dto.priceInfo.price.symbol + priceValue)
            } else {
                view.setPrice(priceValue ?: "")
                view.setOriginPrice("")
            }
            // Each emission re-syncs the quantity button, line total and badge from CartModelNew,
            // so cart changes made elsewhere show up here.
            val cartNum = CartModelNew.getGoodsNum(view.goodsId)
            view.setRightOpenButton(cartNum)
            val totalPrice = model.getProductPrice() * cartNum.toBigDecimal()
            view.updateCartUi("$cartNum", "$totalPrice")
            val productNum = CartModelNew.cartInfo.num
            view.setCartTotalProductNum("$productNum")
            view.setDiscountVisible(false)
            if (dto.guessYouLike.isEmpty()) {
                view.setGuessLikeVisible(false)
            } else {
                view.setGuessLikeVisible(true)
                view.recommendRcv.apply {
                    (adapter as RcvHAdapter).replaceData(dto.guessYouLike)
                }
            }
            view.picDetailsLayout.apply {
                (adapter as RcvPic).replaceData(dto.imageDetail)
            }
            // Measures the detail headers, at most once per presenter.
            getPictureDetailsHeight(view.headerView)
            view.hideLoadingView()
            view.showToolbar(true)


            val isNewerLimited = goodsDTO.isNewerLimit == 1
            view.showNewerLimit(isNewerLimited)
            // New-customer items are capped at newerLimitNumber, which defaults to 1 when absent.
            // Other items use limitNumber, where null or 0 means no cap.
            val limitCount = if (isNewerLimited) {
                goodsDTO.newerLimitNumber ?: 1
            } else if (!isNewerLimited) {
                goodsDTO.limitNumber?.let {
                    if (it == 0) Int.MAX_VALUE else it
                } ?: Int.MAX_VALUE
            } else {
                Int.MAX_VALUE
            }
            // The selectable maximum is the smaller of stock and cap, floored at 0. For example,
            // stock 5 and cap 3 give 3, while stock -2 gives 0.
            val selectMax = min(goodsDTO.stock ?: Int.MAX_VALUE, limitCount).run {
                if (this >= 0) this else 0
            }
            view.setMaxNum(selectMax)


            // The VIP price is shown only when ProductPriceHelper returns a non-null value.
            // Otherwise the VIP view is left as it was.
            val vipPrice = ProductPriceHelper.getPrice(dto.priceInfo.vipPrice)
            if (vipPrice != null) {
                view.showVipPrice(vipPrice)
            }
        }
    }

    override fun initData() {
        // Results arrive later through the observer set up in observeLifeCycle.
        model.requestData()
    }

    class BannerAdapter :
        BaseQuickAdapter<String, BaseViewHolder>(R.layout.image_view) {
        override fun convert(helper: BaseViewHolder, item: String) {
            // The item layout's root is itself an ImageView, so it is cast directly. Banner images
            // load at HIGH priority.
            ImageUtils.load(item, (helper.itemView as ImageView), Priority.HIGH)
        }
    }

    /**
     * 商品详情页 图片列表
     */
    internal class RcvPic :
        BaseQuickAdapter<String, BaseViewHolder>(
            R.layout.image_view_w_match_height_wrap
        ) {

        override fun convert(helper: BaseViewHolder, item: String) {
            val imageView = helper.itemView as ImageView
            // adjustViewBounds is set inside the block passed to load, letting the image's aspect
            // ratio decide the height.
            imageView.load(item) {
                imageView.adjustViewBounds = true
            }
        }
    }

    class RcvHAdapter :
        BaseQuickAdapter<GoodsSimpleDTO, BaseViewHolder>(
            R.layout.layout_recommend_item
        ) {
        override fun convert(helper: BaseViewHolder, item: GoodsSimpleDTO) {
            val itemView = helper.itemView
            itemView.findViewById<TextView>(R.id.tv_horizontal_item_title).text = item.name
            itemView.findViewById<TextView>(R.id.tv_horizontal_item_unit).text = item.smallestUnit
            itemView.findViewById<TextView>(R.id.tv_horizontal_item_price).text = item.price
            itemView.findViewById<ImageView>(R.id.iv_horizontal_item).load(item.image)
            // Tapping a recommendation opens another detail screen for that item's id.
            itemView.setOnClickListener(1000L) {
                GoodsDetailsActivity.startActivity(itemView.context, item.id)
            }
        }
    }

    class DiscountAdapter :
        BaseQuickAdapter<String, BaseViewHolder>(R.layout.layout_good_details_discount_item) {
        override fun convert(helper: BaseViewHolder, item: String) {
            // Every row gets the same "满减" label, with the item string as its content.
            helper.setText(R.id.tv_mj, "满减")
            helper.setText(R.id.tv_mj_content, item)
        }
    }
}
