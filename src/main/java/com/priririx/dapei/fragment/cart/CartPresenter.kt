/*
 * Presenter for the cart screen: it rebuilds the cart rows from CartModelNew whenever the model's
 * update LiveData fires, and pushes totals, select-all state and settlement eligibility to the
 * view. RcvAdapter binds each row, and its quantity button and check toggle write back to
 * CartModelNew, so every edit returns through the same LiveData and redraws the screen. The
 * shouldRefreshRcv flag is shared between the adapter and that observer, so a quantity change can
 * skip exactly one list replacement. Settlement runs three steps in order: a login check, a
 * default address check, then a successful updateToServer, before SettlementActivity opens.
 */
package com.priririx.dapei.fragment.cart

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.OnLifecycleEvent
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.priririx.dapei.R
import com.priririx.dapei.activity.gooddetail.GoodsDetailsActivity
import com.priririx.dapei.activity.login.LoginActivity
import com.priririx.dapei.activity.recommenddetails.RecommendDetailsActivity
import com.priririx.dapei.activity.settlement.SettlementActivity
import com.priririx.dapei.bean.dto.CartGoodsDTO
import com.priririx.dapei.common.CartModelNew
import com.priririx.dapei.common.DefaultAddressService
import com.priririx.dapei.common.UserModel
import com.priririx.dapei.event.BrowseMoreProductsEvent
import com.priririx.dapei.event.ShowSelectAddressDialogEvent
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.schedulers.Schedulers
import java.math.BigDecimal
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.withContext
import tech.pririnor.common.base.BasePresenter
import tech.pririnor.common.bean.ResponseBean
import tech.pririnor.common.extension.launchWithLifecycle
import tech.pririnor.common.extension.load
import tech.pririnor.common.extension.gone
import tech.pririnor.common.extension.show
import tech.pririnor.common.extension.toast
import tech.pririnor.common.extension.observe
import tech.pririnor.common.extension.setOnClickListener
import tech.pririnor.common.extension.setTextX
import tech.pririnor.common.helper.Live
import tech.pririnor.common.util.EventBusUtils
import tech.pririnor.common.util.WidgetUtils
import tech.pririnor.view.RightOpenToLeftAddButton

class CartPresenter(private val view: CartContract.View) : BasePresenter(), CartContract.Presenter {

    /**
     * One list instance that parseCartGoodsData clears and refills on every model update.
     */
    private val cartGoodsList = mutableListOf<CartContract.Model.Data>()
    /**
     * One-shot switch that the quantity listener sets to false and the update observer resets to
     * true.
     */
    private var shouldRefreshRcv = true

    override fun observeLifeCycle(lifecycleOwner: LifecycleOwner) {
        // observeForever is not tied to lifecycleOwner, so this runs for as long as the LiveData
        // lives. An empty or null token clears the local cart, and any other token refetches the
        // cart from the server.
        UserModel.tokenLiveData.observeForever {
            if (it.isNullOrEmpty()) {
                CartModelNew.removeAll()
            } else {
                CartModelNew.getCartListFromServer().subscribe()
            }
        }
        // Runs on each cart model update while lifecycleOwner is active and rebuilds the whole
        // screen state from CartModelNew.
        CartModelNew.cartDataUpdateLiveData.observe(lifecycleOwner) {
            view.finishRefresh()
            parseCartGoodsData(cartGoodsList, CartModelNew.cartGoodsMap)
            // Skipping replaceData after a quantity edit keeps the row being edited from being
            // rebound in the middle of the change.
            if (shouldRefreshRcv) {
                view.replaceData(cartGoodsList)
            }
            // Resetting here means only the single update that follows a quantity edit is skipped.
            shouldRefreshRcv = true
            // Runs on every update, so the select-all control is usable again once the model has
            // answered.
            view.setSelectedAllViewIsClickable(true)
            val cartInfoDTO = CartModelNew.cartInfo
            // Select-all needs at least one item, all of them active. For example, num 3 with
            // numActive 3 gives true. An empty cart gives false, even though 0 equals 0.
            view.selectAll(
                cartInfoDTO.num != 0
                        && cartInfoDTO.num == cartInfoDTO.numActive
            )
            view.setSelectTotalPrice(cartInfoDTO.price ?: "0.00")
            view.setSelectTotalNum(cartInfoDTO.numActive)

            val shopInfoDTO = CartModelNew.shopInfo
            // Without shop info, the minimum order price is treated as "0.00".
            val minimumPrice = shopInfoDTO?.minimumPrice ?: "0.00"

            // The view decides from the active count, the total price and the shop minimum whether
            // settlement can be pressed.
            view.isEnableSettlement(
                cartInfoDTO.numActive,
                cartInfoDTO.price ?: "0.00",
                minimumPrice
            )
        }
    }

    private fun parseCartGoodsData(
        dataList: MutableList<CartContract.Model.Data>,
        cartGoodsMap: MutableMap<String, CartGoodsDTO>
    ): MutableList<CartContract.Model.Data> {
        dataList.clear()
        cartGoodsMap.values.forEach {
            // Every row built here is an ITEM row. GROUP rows never come from this method.
            // The same list instance is cleared and refilled, and that instance is what is passed
            // to `replaceData`.
            dataList.add(CartContract.Model.Data(CartContract.Model.Data.ITEM).apply {
                // goodsId, image, name, num, productPrice and itemId are dereferenced with !!, so
                // a null in any of them throws while the list is being built.
                itemData = CartContract.Model.ItemData(it.goodsId!!).apply {
                    isChecked = it.active == 1
                    imgUrl = it.image!!
                    title = it.name!!
                    subtitle = it.desc
                    unit = it.unit
                    num = it.num!!
                    price = it.productPrice!!
                    itemId = it.itemId!!
                    remark = it.remark
                    // A missing stock or limitNumber becomes Int.MAX_VALUE (no cap). A missing
                    // isNewerLimit becomes 2, which is not 1, so the row is not treated as a
                    // new-user item.
                    stock = it.stock ?: Int.MAX_VALUE
                    newerLimitNumber = it.newerLimitNumber ?: 0
                    limitNumber = it.limitNumber ?: Int.MAX_VALUE
                    isNewerLimit = it.isNewerLimit ?: 2
                    isVipPrice = it.isVipPrice
                }
            })
        }
        return dataList
    }

    /**
     * Loads the guess-you-like list, bound to the activity lifecycle and observed on the main
     * thread.
     */
    fun getGuessYouLike() {
        val observable = CartModelNew.getGuessLike().observeOn(AndroidSchedulers.mainThread())
            .compose(Live.bindLifecycle(view.getActivity()!!))

        // doOnNext runs before the checks below, so the refresh indicator stops even for failed or
        // empty responses.
        observable.doOnNext {
            view.finishRefresh()
        }.subscribe {
            // The list is replaced only for a non-null response whose code is SUCCESS and whose
            // data is non-null.
            it ?: return@subscribe
            it.code ?: return@subscribe
            if (it.code != ResponseBean.SUCCESS) return@subscribe
            it.data ?: return@subscribe

            view.replaceGuessListData(it.data!!)
        }
    }


    override fun initView() {
        // Asks for confirmation before CartModelNew.removeAll clears every cart line.
        view.initRemoveAllView {
            AlertDialog.Builder(view.getContext()!!)
                .setTitle("真的要清空购物车?")
                .setPositiveButton("清空") { _, _ ->
                    CartModelNew.removeAll()
                }
                .setNegativeButton("取消") { _, _ ->
                }.create().show()
        }

        view.setOnBrowseMoreProductsClickListener {
            EventBusUtils.post(BrowseMoreProductsEvent())
        }

        // The listener body is empty, so quantity changes in the guess list do nothing here.
        view.setOnGuessYouLikeNumChangeListener { _, _, _ ->

        }

        initBottomCartView()

        // Pull-to-refresh pushes the local cart to the server, toasting the message on failure,
        // and reloads the guess list at the same time. Both paths call finishRefresh.
        view.setOnRefreshListener {
            CartModelNew.updateToServer().observeOn(AndroidSchedulers.mainThread()).subscribe {
                view.finishRefresh()
                if (it.code != ResponseBean.SUCCESS) {
                    if (it.message != null) {
                        view.toast(it.message!!)
                    }
                }
            }
            getGuessYouLike()
        }
    }

    /**
     * Every read of this property builds a new RcvAdapter with no data.
     */
    override val adapter: RcvAdapter get() {
        return RcvAdapter(null)
    }

    /**
     * It is an inner class so it can reach the presenter's view and shouldRefreshRcv.
     */
    inner class RcvAdapter(datas: MutableList<CartContract.Model.Data>?) :
        BaseMultiItemQuickAdapter<CartContract.Model.Data, BaseViewHolder>(datas) {

        init {
            // Each row type gets the layout resource that the view supplies.
            addItemType(CartContract.Model.Data.GROUP, view.getGroupResId())
            addItemType(CartContract.Model.Data.ITEM, view.getItemResId())
        }

        override fun convert(helper: BaseViewHolder, item: CartContract.Model.Data) {
            val itemView = helper.itemView
            when (item.type) {
                CartContract.Model.Data.ITEM -> {
                    val itemData = item.itemData!!
                    // The limit math and the stock correction run inside this lifecycle-bound
                    // coroutine, and all view work moves to Dispatchers.Main below.
                    GlobalScope.launchWithLifecycle(view.getActivity()!!) {
                        val isNewerItem = itemData.isNewerLimit == 1
                        // 新用户限购商品按新用户限购数量，否则按限购数量（0 表示不限），且不超过库存
                        var maxNum = if (isNewerItem) {
                            itemData.newerLimitNumber
                        } else {
                            if (itemData.limitNumber == 0) {
                                Int.MAX_VALUE
                            } else {
                                itemData.limitNumber
                            }
                        }

                        // Stock caps the limit. For example, a normal item with limitNumber 0 gets
                        // Int.MAX_VALUE, and stock 5 then makes maxNum 5. A new-user item with
                        // newerLimitNumber 1 and stock 3 gets 1.
                        maxNum = Math.min(itemData.stock, maxNum)
                        // A negative stock would give a negative maximum, so it is clamped to 0.
                        if (maxNum < 0) {
                            maxNum = 0
                        }
                        // If stock has dropped below the quantity, the model quantity is lowered
                        // to the stock. For example, num 4 with stock 2 calls setGoodsNum(2),
                        // which triggers another model update.
                        if (itemData.stock < itemData.num) {
                            CartModelNew.setGoodsNum(itemData.stock, itemData.id)
                        }

                        withContext(Dispatchers.Main) {
                            if (isNewerItem) {
                                itemView.findViewById<TextView>(R.id.tvNewerLimitIcon).show()
                            } else {
                                itemView.findViewById<TextView>(R.id.tvNewerLimitIcon).gone()
                            }

                            // The prompt appears once the quantity reaches the stock. For example,
                            // stock 3 with num 3 shows 库存3件.
                            if (itemData.stock <= itemData.num) {
                                itemView.findViewById<TextView>(R.id.tvStockNumPrompt).show()
                                itemView.findViewById<TextView>(R.id.tvStockNumPrompt).text =
                                    "库存${itemData.stock}件"
                            } else {
                                itemView.findViewById<TextView>(R.id.tvStockNumPrompt).gone()
                            }
                            itemView.findViewById<ImageView>(R.id.iv).load(itemData.imgUrl)
                            itemView.findViewById<TextView>(R.id.tv_title)
                                .setText(itemData.title + "[" + itemData.unit + "]")
                            itemView.findViewById<TextView>(R.id.tvDesc).text = itemData.subtitle
                            itemView.findViewById<TextView>(R.id.tv_price).text = itemData.price
                            if (itemData.isVipPrice == 1) {
                                itemView.findViewById<View>(R.id.vVipPriceTag).show()
                            } else {
                                itemView.findViewById<View>(R.id.vVipPriceTag).gone()
                            }
                            // Row views are recycled, so every button setting is applied again on
                            // each bind.
                            val button = itemView.findViewById<RightOpenToLeftAddButton>(R.id.rob)
                            button.setCouldChange(true)
                            button.setTranslateX(WidgetUtils.dp2px(button.context, 30f))
                            button.setNum(itemData.num, false)
                            button.setMaxNum(maxNum)
                            button.textSizeDp = 17f
                            button.setAddImageRes(R.drawable.cart_add)
                            button.setSubImageRes(R.drawable.cart_sub)
                            // Old listeners are cleared before a new one is added, so a recycled
                            // row does not also report to the item it showed before.
                            button.removeAllListener()
                            button.addNumChangeListener { num, status ->
                                if (num == 0) {
                                    button.setCouldChange(false)
                                    view.showRemovePrompt {
                                        if (it) {
                                            CartModelNew.setGoodsNum(0, itemData.id)
                                        } else {
                                            button.setNum(1)
                                            button.setCouldChange(true)
                                        }
                                    }
                                } else {
                                    // Only one distinct new-user item may be in the cart. If the
                                    // model already records a different newerGoodsId, the button
                                    // goes back to 0 and a toast explains why.
                                    if (itemData.isNewerLimit == 1
                                        && CartModelNew.newerGoodsId != null
                                        && CartModelNew.newerGoodsId != itemData.id
                                    ) {
                                        button.setNum(0)
                                        itemView.context.toast("新用户限购商品只能购买一种")
                                    } else {
                                        // Set before setGoodsNum so that the update this causes
                                        // does not replace the list.
                                        shouldRefreshRcv = false
                                        CartModelNew.setGoodsNum(num, itemData.id)
                                        view.refreshGuessYouLike()
                                    }
                                }
                            }

                            itemView.findViewById<ImageView>(R.id.iv_check)
                                .setSelected(itemData.isChecked)

                            itemView.findViewById<View>(R.id.v_check).setClickable(true)
                            itemView.findViewById<View>(R.id.v_check).setOnClickListener {
                                val num = itemView.findViewById<RightOpenToLeftAddButton>(R.id.rob).num
                                // Checking an unchecked row is refused when its quantity exceeds
                                // the stock. Unchecking is always allowed.
                                if (num > itemData.stock
                                    && !itemView.findViewById<ImageView>(R.id.iv_check).isSelected
                                ) {
                                    view.toast("库存只剩${itemData.stock}件,无法购买${num}件")
                                    return@setOnClickListener
                                }

                                // The check area stays unclickable until the next bind makes it
                                // clickable again, which blocks repeat taps while the change is
                                // pending.
                                itemView.findViewById<View>(R.id.v_check).setClickable(false)
                                val select =
                                    !itemView.findViewById<ImageView>(R.id.iv_check).isSelected
                                CartModelNew.setProductActive(itemData.id, select)
                            }

                            itemView.findViewById<View>(R.id.v_details).setOnClickListener {
                                GoodsDetailsActivity.startActivity(itemView.context, itemData.id)
                            }
                            // A long press asks to delete the item, and returning true consumes
                            // the event.
                            itemView.findViewById<View>(R.id.v_details).setOnLongClickListener {
                                confirmDelete(itemView.context, itemData)
                                return@setOnLongClickListener true
                            }
                        }
                    }
                }

                CartContract.Model.Data.GROUP -> {
                    val groupData = item.groupData!!
                    // For example, currentPrice 85.5 and targetPrice 100 give "100" and "85.50".
                    // Because current is below target, the text adds 再买14.50元可满减.
                    val fromPrice = processPrice(groupData.currentPrice)
                    val toPrice = processPrice(groupData.targetPrice)
                    if (groupData.currentPrice >= groupData.targetPrice) {
                        helper.setTextX(R.id.tv_mj_content, "满${toPrice}减${fromPrice}元")
                    } else {
                        val subPrice = groupData.targetPrice - groupData.currentPrice
                        helper.setTextX(
                            R.id.tv_mj_content,
                            "满${toPrice}减${fromPrice}元, 再买${processPrice(subPrice)}元可满减"
                        )
                    }
                    // The click opens the recommend details for the group's id, labelled with the
                    // same 满…减… text.
                    itemView.setOnClickListener(1000) {
                        RecommendDetailsActivity.startActivity(
                            itemView.context,
                            groupData.id,
                            "满${toPrice}减${fromPrice}元"
                        )
                    }
                }
            }
        }

        /**
         * Shows a confirm dialog, and confirming removes the product from CartModelNew.
         */
        fun confirmDelete(context: Context, data: CartContract.Model.ItemData) {
            AlertDialog.Builder(context)
                .setTitle("是否删除${data.title}")
                .setPositiveButton("删除") { dialog, which ->
                    dialog.dismiss()
                    CartModelNew.removeProduct(data.id)
                }
                .setNegativeButton("取消") { dialog, which -> dialog.dismiss() }
                .create()
                .show()
        }

        /**
         * 有小数部分时保留两位小数，否则只显示整数
         */
        private fun processPrice(price: BigDecimal): String {
            // Rounding up to a whole number exceeds the two-decimal value only when there is a
            // fraction. For example, 12.30 gives 13 > 12.30, so the result is "12.30". For 12,
            // compareTo ignores scale, so 12 equals 12.00 and the result is "12". For 12.001, the
            // values are 13 and 12.00, so the result is "12.00".
            val wholePrice = price.setScale(0, BigDecimal.ROUND_UP)
            val centPrice = price.setScale(2, BigDecimal.ROUND_HALF_EVEN)
            return if (wholePrice > centPrice) {
                centPrice.toString()
            } else {
                wholePrice.toString()
            }
        }
    }

    private fun initBottomCartView() {
        // The select-all control sets every cart line active or inactive in one model call.
        view.setOnSelectedAllViewClickListener { selectAll ->
            CartModelNew.setAllActive(selectAll)
        }

        // Settlement needs a login first: without one, LoginActivity opens and nothing else
        // happens.
        view.setOnSettlementViewClickListener {
            if (!UserModel.isLogin(view.getContext()!!)) {
                view.getContext()!!.startActivity(Intent(view.getContext(), LoginActivity::class.java))
                return@setOnSettlementViewClickListener
            }
            // Without a default address, an event asks for the address dialog and the flow stops
            // here.
            if (!checkSelectAddress()) {
                return@setOnSettlementViewClickListener
            }
            // The local cart is synced before leaving, so the settlement screen starts from server
            // state that matches this cart.
            CartModelNew.updateToServer()
                .observeOn(AndroidSchedulers.mainThread())
                .compose(Live.bindLifecycle(view.getActivity()!!))
                .doOnError {
                    // The error's message, when present, is shown as a toast.
                    if (it.message !== null) {
                        view.toast(it.message!!)
                    }
                }
                .subscribe {
                    // SettlementActivity opens only after a successful sync. Otherwise the server
                    // message is toasted.
                    if (it.code == ResponseBean.SUCCESS) {
                        view.getContext()!!.startActivity(
                            Intent(
                                view.getContext()!!,
                                SettlementActivity::class.java
                            )
                        )
                    } else {
                        if (it.message != null) {
                            view.toast(it.message!!)
                        }
                    }
                }
        }
    }

    private fun checkSelectAddress(): Boolean {
        // A null default address counts as "not selected". The event asks for the address dialog,
        // and false stops the caller.
        if (DefaultAddressService.get(view.getContext()) == null) {
            EventBusUtils.post(ShowSelectAddressDialogEvent())
            return false
        }
        return true
    }

    /**
     * On each ON_START, the guess list is reloaded only if it is still empty.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onStart() {
        if (view.isGuessListDataEmpty()) {
            getGuessYouLike()
            view.refreshGuessYouLike()
        }
    }

    /**
     * Syncs the local cart, lets only successful responses pass, and shows the message for
     * failures.
     */
    private fun getCartData() {
        CartModelNew.updateToServer()
            .observeOn(AndroidSchedulers.mainThread())
            .filter {
                val isSuccess = it.code == ResponseBean.SUCCESS
                if (!isSuccess) {
                    if (it.message != null) {
                        view.toast(it.message!!)
                    }
                }
                isSuccess
            }
            .observeOn(Schedulers.io())
            .map {
                CartModelNew.getCartListFromServer()
            }
            .observeOn(AndroidSchedulers.mainThread())
            .compose(Live.bindLifecycle { view.getLifecycle() })
            .subscribe {
                view.finishRefresh()
            }
    }
}
