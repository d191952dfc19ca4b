/*
 * Drives a group-buy goods detail screen. initView sets up the tab bar, banner, recommend strip,
 * cart stepper, share action and picture-detail list, and installs the adapters that the data
 * observer later casts and fills. initData asks the model to fetch the goods, and the result
 * arrives through the live data watched in observeLifeCycle. That observer copies the fields into
 * goodsDTO, fills every list, sets prices and caps the buy count. goodsDTO is state shared with
 * the cart callback and the share callback, so both read the placeholder values until the first
 * emission. initView must therefore run before any data is delivered.
 */
package com.priririx.dapei.activity.groupbuydetails

import android.view.View
import android.widget.ImageView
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

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers

import java.math.BigDecimal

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

/**
 * 小区拼团商品详情
 */
class GroupBuyGoodsDetailsPresenter(
    val view: GroupBuyGoodsDetailsContract.View,
) : BasePresenter(), GroupBuyGoodsDetailsContract.Presenter {

    /**
     * 商品模型（同步至全局CartModel保存）
     */
    private val goodsDTO =
        GoodsDTO(
            "",
            "",
            "",
            "",
            "",
            "",
            view.goodsId,
            "",
            arrayListOf(),
            "",
            "",
            Int.MAX_VALUE
        )


    /**
     * Built on first access with the same goods id the view exposes, so initData, the scroll
     * listener and the price calculations all share one instance.
     */
    private val model: GroupBuyGoodsDetailsContract.Model by lazy {
        GroupBuyGoodsDetailsModel(
            view.goodsId
        )
    }

    /**
     * 添加购物车的商品数量
     */
    private var num: Int = 0


    /**
     * Only starts the request, and its result comes back through the model's live data.
     */
    override fun initData() {
        model.requestData()
    }

    /**
     * Each adapter installed here is cast to its concrete type in observeLifeCycle, so a step left
     * out causes a ClassCastException or NPE when data arrives.
     */
    override fun initView() {
        initTab()
        initScrollBar()
        initBanner()
        view.initOriginPrice()
        initRecommend()
        initAddButton()
        initShare()
        initPic()
    }

    /**
     * The page text comes from the model, which the banner scroll listener updates through
     * setCurrentPage before each call.
     */
    private fun setBannerPage() {
        view.setBannerIndicator(model.getPage())
    }

    /**
     * 初始化请求后填充的详情
     */
    private fun initPic() {
        val picDetailsLayout = view.picDetailsLayout
        picDetailsLayout.layoutManager = LinearLayoutManager(
            picDetailsLayout.context,
            RecyclerView.VERTICAL,
            false
        )

        // Header views are attached before the adapter is set, so they render above the detail
        // images and count toward the height summed in getPictureDetailsHeight.
        val pic = RcvPic().apply { openLoadAnimation() }
        view.headerView.forEach {
            pic.addHeaderView(it)
        }

        picDetailsLayout.adapter = pic
    }

    /**
     * 初始化分享
     */
    private fun initShare() {
        view.showShareView(true)
        // Runs on the computation scheduler because Glide's submit().get() blocks until the bitmap
        // is decoded, which must not happen on the main thread.
        view.initShareView { type ->
            Observable.just(0)
                .subscribeOn(Schedulers.computation())
                .map {
                    val firstImage =
                        view.rcvBanner.adapter.let {
                            it as BannerAdapter
                            if (it.data.size > 0) it.data.first() else null
                        }
                    // Uses the first banner URL, or the launcher icon when the banner list is
                    // empty, and requests a 200x200 bitmap for the share thumbnail.
                    Glide.with(view.context).asBitmap()
                        .load(firstImage ?: R.mipmap.ic_launcher)
                        .submit(200, 200)
                        .get()
                }
                .subscribe({
                    // The special price wins only when it is non-empty and not "0" or "0.00". For
                    // example, a special price of "0.00" with a price of "12.50" shares "12.50".
                    val price = goodsDTO.specialPrice.let { special ->
                        if (special.isNullOrEmpty() || special == "0" || special == "0.00") {
                            goodsDTO.price
                        } else special
                    }
                    // The last argument is true only for the timeline share type, and any other
                    // type shares to a chat.
                    ShareUtils.shareToWeChat(
                        "https://m.store.example/share/product/info/${view.goodsId}?vite_cvite_c=${UserModel.inviteCode}",
                        "${goodsDTO.name} - ￥${price}元",
                        "优选线上生活超市，新用户送166元新人礼包，快来使用吧！",
                        it,
                        type == SharePopupWindow.WECHAT_TIME_LINE
                    )
                }, {
                    (it as java.lang.Throwable).printStackTrace()
                })
        }
    }

    /**
     * 初始化操作购物车的按钮
     */
    private fun initAddButton() {
        // Shows the count already stored in the cart, so reopening the screen keeps the stepper
        // value.
        val goodsNum = CartModelNew.getGoodsNum(view.goodsId)
        view.setRightOpenButton(goodsNum)
        view.initRightOpenButton { num, isAdd ->
            // 当前需要登录后使用的功能
            if (!UserModel.isLogin(view.context)) {
                // Resetting the stepper to 0 undoes the tap when the user is not logged in.
                view.setRightOpenButton(0)
                return@initRightOpenButton
            }
            //限购判断（新用户限购）
            if (goodsDTO.isNewerLimit == 1 && CartModelNew.newerGoodsId != null && view.goodsId != CartModelNew.newerGoodsId) {
                // A new-user-limited item is refused only when the cart already holds a different
                // new-user item. A null stored id or the same id passes.
                view.setRightOpenButton(0)
                view.toast("新用户限购商品只能购买一种")
                return@initRightOpenButton
            }
            this.num = num
            CartModelNew.setGoodsNum(num, goodsDTO)
            // The subtotal is the unit price times the count using BigDecimal, so 3.50 × 4 gives
            // "14.00" with no float rounding.
            val price = model.getProductPrice().multiply(BigDecimal(num)).toString()
            view.updateCartUi(num.toString(), price)
            // A zero cart total is sent as an empty string here, while the data observer sends
            // "0".
            val total = CartModelNew.cartInfo.num.let { if (it > 0) it.toString() else "" }
            view.setCartTotalProductNum(total)
        }
    }

    /**
     * 跳转购物车
     */
    private fun gotoCart() {
        MainActivity.startActivity(view.context, true)
        view.finish()
    }

    /**
     * 初始化上方的tab
     */
    private fun initTab() {
        // Two tabs in fixed order: goods first, then details.
        view.initTab(
            arrayListOf(
                TabLayout.TabData("商品"),
                TabLayout.TabData("详情")
            )
        )
    }

    /**
     * 初始化滚动监听
     */
    private fun initScrollBar() {
        view.initScrollListener { }
    }

    private fun initBanner() {
        view.rcvBanner.apply {
            setHasFixedSize(true)

            // The banner scrolls horizontally, and the snap helper below stops it on exactly one
            // image per swipe.
            layoutManager = LinearLayoutManager(view.context, RecyclerView.HORIZONTAL, false)

            adapter = BannerAdapter()

            val pagerSnapHelper = PagerSnapHelper()
            pagerSnapHelper.attachToRecyclerView(this)

            val rcvBanner = this
            // banner滑动监听：停下后同步当前页码
            addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    // Acting only on the idle state updates the page once per settled swipe rather
                    // than on every scroll frame.
                    if (newState != RecyclerView.SCROLL_STATE_IDLE) return
                    val position =
                        (rcvBanner.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()
                    if (position == RecyclerView.NO_POSITION) return
                    // The adapter position is zero-based and the page is one-based, so position 0
                    // becomes page 1.
                    model.setCurrentPage(position + 1)
                    setBannerPage()
                }
            })

        }
    }

    /**
     * Each item is an image URL, and the inflated layout root itself is the ImageView, which the
     * cast relies on.
     */
    class BannerAdapter :
        BaseQuickAdapter<String, BaseViewHolder>(R.layout.image_view) {
        override fun convert(helper: BaseViewHolder, item: String) {
            ImageUtils.load(item, helper.itemView as ImageView, Priority.HIGH)
        }
    }

    private fun initRecommend() {
        view.recommendRcv.apply {
            setHasFixedSize(true)
            layoutManager = LinearLayoutManager(view.context, RecyclerView.HORIZONTAL, false)
            adapter = RcvHAdapter().apply { openLoadAnimation() }
            addItemDecoration(
                DividerItemDecoration(
                    context,
                    RecyclerView.HORIZONTAL
                ).apply {
                    // The divider drawable serves as horizontal spacing between recommend cards.
                    this.setDrawable(WidgetUtils.getDrawable(context, R.drawable.shape_width_10))
                })
        }
    }

    class RcvHAdapter :
        BaseQuickAdapter<GoodsSimpleDTO, BaseViewHolder>(R.layout.layout_recommend_item) {
        /**
         * Binds one recommended product card and opens a new detail screen for its id on click.
         */
        override fun convert(helper: BaseViewHolder, item: GoodsSimpleDTO) {
            helper.itemView.apply {
                findViewById<TextView>(R.id.tv_horizontal_item_title).apply {
                    text = item.name
                }
                findViewById<TextView>(R.id.tv_horizontal_item_unit).apply {
                    text = item.smallestUnit
                }
                findViewById<TextView>(R.id.tv_horizontal_item_price).apply {
                    text = item.price
                }
                findViewById<ImageView>(R.id.iv_horizontal_item).apply {
                    load(item.image)
                }
                // Only the first card gets a 16dp left inset. The check on the current padding
                // avoids a redundant re-layout.
                if (helper.adapterPosition == 0) if (paddingLeft == 0) setPadding(
                    WidgetUtils.dp2px(
                        context,
                        16f
                    ).toInt(), 0, 0, 0
                )
                // Rows are recycled, so a view that once held position 0 would keep its inset
                // unless it is cleared here.
                if (helper.adapterPosition != 0)
                    if (paddingLeft != 0) setPadding(0,0,0,0)

                setOnClickListener(1000L) {
                    GroupBuyGoodsDetailsActivity.startActivity(context, item.id)
                }
            }
        }
    }

    /**
     * Ensures the header heights are summed only once, however many times the method is called.
     */
    private var isGetHeight = false
    private var pictureDetailsHeight = 0

    /**
     * Sums the given views' heights in a posted task after layout. A call made before that task
     * runs returns the current accumulated value, initially 0.
     */
    override fun getPictureDetailsHeight(views: Array<View>): Int? {
        if (!isGetHeight) {
            isGetHeight = true
            // Posting defers the read until after the pending layout pass, when the heights are
            // measured instead of 0.
            view.rcvBanner.post {
                views.forEach {
                    pictureDetailsHeight += it.height
                }
            }
        }
        LogUtils.logi("header height: $pictureDetailsHeight")
        return pictureDetailsHeight
    }

    /**
     * 数据变化监听
     */
    override fun observeLifeCycle(lifecycleOwner: LifecycleOwner) {
        model.getLiveData().observe(lifecycleOwner) { data ->
            if (data == null) return@observe
            // Treating a missing stock as Int.MAX_VALUE keeps the empty-stock view hidden and
            // leaves the max count effectively uncapped.
            val stock = data.stock ?: Int.MAX_VALUE// 防止接口返回无库存字段
            goodsDTO.apply {
                name = data.name
                desc = data.desc
                this.stock = stock
                // An empty list of thumbnails yields an empty image string instead of failing.
                image = data.thumbnailImg.firstOrNull() ?: ""
                price = data.priceInfo.price.value ?: "0.00"
                specialPrice = data.priceInfo.specialPrice?.value
                unit = ""
                isNewerLimit = data.newCustomer
                newerLimitNumber = data.newerLimitNumber
            }
            // Zero or negative stock shows the sold-out overlay.
            view.showEmptyStockView(stock <= 0)
            (view.rcvBanner.adapter as BannerAdapter).apply {
                replaceData(data.thumbnailImg)
            }
            setBannerPage()
            view.setGoodsName(data.name)
            val specialPrice = data.priceInfo.specialPrice?.value
            val price = data.priceInfo.price.value
            // With a valid special price, the struck-through original becomes the symbol plus the
            // price, for example "￥" + "20.00". Otherwise the plain price shows and the original
            // is blanked.
            if (specialPrice.isNullOrEmpty() || specialPrice == "0" || specialPrice == "0.00") {
                view.setPrice(price ?: "")
                view.setOriginPrice("")
            } else {
                view.setPrice(specialPrice)
                view.setOriginPrice(data.priceInfo.price.symbol + price)
            }

            // Re-syncs the stepper and subtotal after load because getProductPrice depends on the
            // fetched data.
            val curNum = CartModelNew.getGoodsNum(view.goodsId)
            view.setRightOpenButton(curNum)
            val subPrice = model.getProductPrice().multiply(BigDecimal(curNum)).toString()
            view.updateCartUi(curNum.toString(), subPrice)
            view.setCartTotalProductNum(CartModelNew.cartInfo.num.toString())

            // The guess-you-like section is hidden entirely when the list is empty.
            if (data.guessYouLike.isEmpty()) {
                view.setGuessLikeVisible(false)
            } else {
                view.setGuessLikeVisible(true)
                (view.recommendRcv.adapter as RcvHAdapter).apply {
                    replaceData(data.guessYouLike)
                }
            }

            (view.picDetailsLayout.adapter as RcvPic).apply {
                replaceData(
                    data.imageDetail
                )
            }
            // Measures the header height after the detail images are bound.
            getPictureDetailsHeight(view.headerView)

            view.hideLoadingView()
            view.showToolbar(true)
            // A null new-user flag is treated as 2, which means not limited. When the flag is 1, a
            // non-new user gets a max of 0. A new user gets the smaller of the limit and the
            // stock: a limit of 1 with stock 50 gives 1, and a null limit gives 0.
            if ((goodsDTO.isNewerLimit ?: 2) == 1) {
                view.showNewerLimit(true)
                if (!UserModel.isNewer) {
                    view.setMaxNum(0)
                    return@observe
                }
                view.setMaxNum(min(goodsDTO.newerLimitNumber ?: 0, stock))
            } else {
                view.showNewerLimit(false)
                //默认购买时小于库存
                view.setMaxNum(stock)
            }
        }
    }

    /**
     * Shows a fixed full-reduction label beside each discount text item.
     */
    class DiscountAdapter :
        BaseQuickAdapter<String, BaseViewHolder>(R.layout.layout_good_details_discount_item) {
        override fun convert(helper: BaseViewHolder, item: String) {
            helper.setText(R.id.tv_mj, "满减") // 策略
            helper.setText(R.id.tv_mj_content, item) // 满减内容
        }
    }

    /**
     * Each detail image fills the width, and its height follows its content.
     */
    private class RcvPic :
        BaseQuickAdapter<String, BaseViewHolder>(R.layout.image_view_w_match_height_wrap) {
        override fun convert(holder: BaseViewHolder, item: String) {
            val itemView = holder.itemView as ImageView
            // 图片加载完成后调整显示方式
            itemView.load(item) {
                itemView.scaleType = ImageView.ScaleType.CENTER_CROP
                itemView.setPadding(0, 0, 0, 0)
            }
        }
    }

}
