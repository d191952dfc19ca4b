/*
 * Shows the shopping cart list with a footer that holds a "browse more" line and a two-column
 * guess-you-like grid, and acts as the View of a CartPresenter. The presenter owns the cart
 * adapter and supplies behaviour through the set...Listener methods, while this fragment only
 * changes widgets. initView inflates the footer first, because the cart adapter, the browse-more
 * text and the guess grid all look up views inside it. Each emission of the default-address
 * LiveData retitles the toolbar and, when a user is logged in, reloads the cart from the server,
 * warns about changed items and then fills the guess grid. The showing and isDestroy flags follow
 * the lifecycle, for isShow and finishRefresh.
 */
package com.priririx.dapei.fragment.cart

import android.content.Intent
import android.graphics.drawable.Drawable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager

import com.priririx.dapei.R
import com.priririx.dapei.activity.login.LoginActivity
import com.priririx.dapei.activity.main.MainContract
import com.priririx.dapei.adapter.recyclerview.ActivityGoodsAdapter
import com.priririx.dapei.bean.dto.GoodsDTO
import com.priririx.dapei.common.CartModelNew
import com.priririx.dapei.common.DefaultAddressService
import com.priririx.dapei.common.UserModel
import com.priririx.dapei.event.ShowSelectAddressDialogEvent

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers

import java.math.BigDecimal

import kotlinx.android.synthetic.main.fragment_cart.view.*
import kotlinx.android.synthetic.main.layout_cart_footer.view.*

import tech.pririnor.common.base.BaseFragment
import tech.pririnor.common.base.BasePresenter
import tech.pririnor.common.bean.ResponseBean
import tech.pririnor.common.extension.hide
import tech.pririnor.common.extension.observe
import tech.pririnor.common.extension.setOnClickListener
import tech.pririnor.common.extension.show
import tech.pririnor.common.helper.Live
import tech.pririnor.common.util.BarUtils
import tech.pririnor.common.util.EventBusUtils
import tech.pririnor.common.util.WidgetUtils
import tech.pririnor.common.widget.RefreshLayout

class CartFragment : BaseFragment(), CartContract.View {
    /**
     * Set only in onDestroy; finishRefresh checks it so that no refresh-finish is posted to a
     * destroyed view.
     */
    private var isDestroy = false
    override fun getLayoutResId(): Int = R.layout.fragment_cart
    override fun getGroupResId() = R.layout.layout_cart_item_group
    override fun getItemResId() = R.layout.layout_cart_item_item
    override fun getRecommendResId() = R.layout.layout_activity_goods_item
    override fun getRecommendTitleResId() = R.layout.layout_cart_item_recommend_title
    /**
     * True between onStart and onStop; isShow reports it to the presenter.
     */
    private var showing = false
    override fun obtainPresenter(): BasePresenter = CartPresenter(this)
    override fun changeStatusBar() {
        BarUtils.setStatusBarLightMode(requireActivity().window, true)
    }

    /**
     * Inflated in initFooterView, so every method that reads it must run after that call, which
     * initView's order guarantees for the init methods.
     */
    private lateinit var footerView: View
    override fun initView() {
        BarUtils.setStatusBarCustom(requireView().findViewById<View>(R.id.fakeStatusBar))
        // The status bar belongs to the shared activity window, so the light mode is applied again
        // whenever this fragment stops being hidden.
        setOnHiddenChanged {
            if (!it) {
                changeStatusBar()
            }
        }
        // The footer must exist before initCartList attaches it and before the browse-more and
        // guess-list setup reads its children.
        initFooterView()
        initCartList()
        initToolbar()
        initLayoutRefresh()
        initGuessList()
        initBrowseMoreView()
    }

    private fun initFooterView() {
        // Inflated with no parent, so the footer gets no layout params from a root here; it is
        // added to the cart adapter in initCartList.
        footerView = LayoutInflater.from(requireContext()).inflate(R.layout.layout_cart_footer, null)
    }

    private fun initCartList() {
        mView.rcv.setHasFixedSize(true)
        // GROUP and ITEM rows are never pooled, so every row of those types is inflated fresh
        // instead of reusing a recycled holder.
        mView.rcv.recycledViewPool.setMaxRecycledViews(CartContract.Model.Data.GROUP, 0)
        mView.rcv.recycledViewPool.setMaxRecycledViews(CartContract.Model.Data.ITEM, 0)
        // obtainPresenter always builds a CartPresenter, so this cast holds; the footer is added
        // once, when the adapter is attached.
        mView.rcv.adapter = (presenter as CartPresenter).adapter.apply {
            addFooterView(footerView)
        }
        mView.rcv.addItemDecoration(DividerItemDecoration(mView.rcv.context, DividerItemDecoration.VERTICAL).apply {
            setDrawable(getHeight5Drawable())
        })
        mView.rcv.layoutManager = LinearLayoutManager(mView.rcv.context, RecyclerView.VERTICAL, false)
    }

    /**
     * A null list empties the adapter and redraws it; otherwise the adapter's own replaceData
     * swaps in the new rows.
     */
    override fun replaceData(datas: MutableList<CartContract.Model.Data>?) {
        (mView.rcv.adapter as CartPresenter.RcvAdapter).let {
            if (datas == null) {
                it.data.clear()
                it.notifyDataSetChanged()
            } else {
                it.replaceData(datas)
            }
        }
    }

    override fun initToolbar() {
        mView.toolbar.findViewById<View>(R.id.iv_return).visibility = View.INVISIBLE
        mView.toolbar.findViewById<View>(R.id.iv_search).visibility = View.GONE
        val tvTitle = mView.toolbar.findViewById<TextView>(R.id.tv_address)
        tvTitle.text = "请添加收货地址"
        tvTitle.show()
        // A logged-in tap pushes the cart to the server first; a 401 opens login and other
        // failures show their message. The subscriber still posts the select-address event for
        // every emission, whatever the code.
        tvTitle.setOnClickListener(1500) {
            if (UserModel.isLogin()) {
                CartModelNew.updateToServer().observeOn(AndroidSchedulers.mainThread())
                    .doOnNext {
                        finishRefresh()
                        when (it.code) {
                            401 -> {
                                startActivity(Intent(requireContext(), LoginActivity::class.java))
                            }
                            ResponseBean.SUCCESS -> {

                            }
                            else -> it.message?.let { message -> toast(message) }
                        }
                    }
                    .subscribe { EventBusUtils.post(ShowSelectAddressDialogEvent()) }
            } else {
                startActivity(Intent(requireContext(), LoginActivity::class.java))
            }
        }

        // Runs on each default-address change, so a new address both retitles the toolbar and
        // reloads the cart and recommendations.
        DefaultAddressService.defaultAddressLiveData.observe(this) { cache ->
            tvTitle.text = DefaultAddressService.getAddressName(cache?.name ?: "购物车")

            val context = requireContext()
            // Logged-out users only get the title update and no server requests.
            if (!UserModel.isLogin(context)) {
                return@observe
            }
            CartModelNew.getCartListFromServer().observeOn(AndroidSchedulers.mainThread())
                .compose(Live.bindLifecycle(this))
                .doOnNext {
                    if (it.code == ResponseBean.SUCCESS) {
                        // A non-empty compare result means prices or stock differ from what was
                        // cached, which the dialog reports once.
                        CartModelNew.compareCartList().let { list ->
                            if (list.isEmpty()) {

                            } else {
                                AlertDialog.Builder(requireContext()).setMessage("购物车商品价格或库存改变")
                                    .setPositiveButton("确定") { dialog, _ ->
                                        dialog.dismiss()
                                    }.show()
                            }
                        }
                    } else {
                        toast(it.message)
                    }
                }.flatMap {
                    return@flatMap CartModelNew.getGuessLike()
                }.observeOn(AndroidSchedulers.mainThread())
                .compose(Live.bindLifecycle(requireActivity()))
                .doOnNext {
                    // The pull-to-refresh spinner stops only after the guess-you-like request
                    // answers, not after the cart request.
                    finishRefresh()
                }.subscribe {
                    when (it?.code) {
                        ResponseBean.SUCCESS -> {
                            // A success with null data returns without touching the current grid.
                            replaceGuessListData(it?.data ?: return@subscribe)
                        }
                        else -> {
                        }
                    }
                }
        }
    }

    override fun initLayoutRefresh() {
        // Pull-down refresh only; the list has no load-more paging.
        mView.layout_refresh.setEnableRefresh(true).setEnableLoadMore(false)
    }

    override fun finishRefresh() {
        if (isDestroy) {
            return
        }
        // Posted so that finishing happens on the view's message queue after pending layout; the
        // safe calls tolerate a missing layout.
        mView.layout_refresh?.post {
            mView.layout_refresh?.finishRefresh()
        }
    }

    override fun getMainActivity(): MainContract.View {
        // The host activity must implement MainContract.View or this cast throws.
        return activity as MainContract.View
    }

    override fun getHeight5Drawable(): Drawable {
        return WidgetUtils.getDrawable(requireContext(), R.drawable.shape_height_5)
    }

    override fun getWidth5Drawable(): Drawable {
        return WidgetUtils.getDrawable(requireContext(), R.drawable.shape_width_5)
    }

    override fun initRemoveAllView(listener: () -> Unit) {
        mView.tvRemoveAll.setOnClickListener { listener() }
    }

    override fun refreshGuessYouLike() {
        guessYouLikeAdapter.refresh()
    }

    override fun scrollTop() {
        mView.rcv.post { mView.rcv.scrollToPosition(0) }
    }

    override fun setOnRefreshListener(listener: () -> Unit) {
        mView.layout_refresh.setOnRefreshListener { listener() }
    }

    override fun isShow(): Boolean {
        return showing
    }

    override fun onStart() {
        super.onStart()
        showing = true
    }

    override fun onStop() {
        super.onStop()
        showing = false
    }

    override fun showRemovePrompt(listener: ((Boolean) -> Unit)) {
        AlertDialog.Builder(requireContext()).setTitle("确认删除商品").setCancelable(true)
            .setOnCancelListener { listener(false) }.setNegativeButton("确认") { _, _ ->
                listener(true)
            }.setPositiveButton("取消") { _, _ -> listener(false) }.show()
    }

    override fun selectAll(isSelect: Boolean) {
        mView.iv_check.isSelected = isSelect
    }

    override fun isSelectAll(): Boolean = mView.iv_check.isSelected

    override fun setOnSelectedAllViewClickListener(listener: ((Boolean) -> Unit)) {
        // The listener receives the wanted new state, the negation of the current one; the
        // checkbox itself changes only when selectAll is called.
        mView.iv_check.setOnClickListener { listener(!mView.iv_check.isSelected) }
    }

    override fun setOnSettlementViewClickListener(listener: () -> Unit) {
        mView.tv_check.setOnClickListener(1000) { listener() }
    }

    override fun setSelectedAllViewIsClickable(isClickable: Boolean) {
        mView.iv_check.isClickable = isClickable
    }

    /**
     * Both strings must parse as BigDecimal or the constructor throws. Example: num 2, price
     * "30.00", minimum "20" gives 10 ≥ 0, so enabled; price "15" gives -5 and disables it, and num
     * 0 disables it whatever the price.
     */
    override fun isEnableSettlement(num: Int, price: String, minimumPrice: String) {
        val isEnable =
            num > 0 && BigDecimal(price).subtract(BigDecimal(minimumPrice)).toFloat() >= 0
        mView.tv_check.let {
            it.isClickable = isEnable
            it.setTextColor(
                WidgetUtils.getColor(
                    it.context,
                    if (isEnable) R.color.white else R.color.gray90
                )
            )
            it.setBackgroundResource(if (isEnable) R.color.green else R.color.grayED)
            // When disabled, the button text shows the minimum order amount instead of the settle
            // label.
            it.text = if (isEnable) "结算" else "满" + minimumPrice + "元起送"
            it.textSize = if (isEnable) 16F else 14F
        }
    }

    override fun setSelectTotalNum(num: Int) {
        mView.tv_selected_num.text = num.toString()
        // With nothing selected the total price and its currency icon are hidden; the count is
        // always shown.
        if (num < 1) {
            mView.tv_total_price.hide()
            mView.tv_price_icon.hide()
        } else {
            mView.tv_total_price.show()
            mView.tv_price_icon.show()
        }
    }

    override fun setSelectTotalPrice(price: String) {
        mView.tv_total_price.text = price
    }

    override fun initBrowseMoreView() {
        val content = "已经到底啦，再逛逛吧~"
        // The span starts at the highlighted phrase and ends three characters later, which is
        // exactly that phrase's length, so only it turns green.
        val targetTextIndex = content.indexOf("再逛逛")
        val targetTextEndIndex = targetTextIndex + 3
        val textView = footerView.findViewById<TextView>(R.id.tv_browse_more)
        textView.setText(SpannableStringBuilder(content).apply {
            setSpan(
                ForegroundColorSpan(
                    WidgetUtils.getColor(
                        requireContext(),
                        R.color.green
                    )
                ), targetTextIndex, targetTextEndIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        })
    }

    override fun setOnBrowseMoreProductsClickListener(listener: () -> Unit) {
        footerView.tv_browse_more.setOnClickListener { listener() }
    }

    /**
     * Created on first use, whether that is initGuessList or one of the listener setters called by
     * the presenter.
     */
    private val guessYouLikeAdapter by lazy {
        ActivityGoodsAdapter(this)
    }

    override fun initGuessList() {
        with(footerView.rcv_guess) {
            isFocusableInTouchMode = false
            requestFocus()
            adapter = with(guessYouLikeAdapter) {
                openLoadAnimation()
                this
            }
            // Two staggered columns; the dividers below space cells horizontally and vertically
            // with the 5-unit shapes.
            layoutManager = StaggeredGridLayoutManager(
                2,
                RecyclerView.VERTICAL
            )
            addItemDecoration(
                DividerItemDecoration(
                    context,
                    DividerItemDecoration.HORIZONTAL
                ).apply {
                    setDrawable(WidgetUtils.getDrawable(context, R.drawable.shape_width_5))
                })
            addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL).apply {
                setDrawable(WidgetUtils.getDrawable(context, R.drawable.shape_height_5))
            })
            // With nested scrolling off, the grid moves with the outer cart list instead of
            // scrolling on its own.
            isNestedScrollingEnabled = false
        }
    }

    override fun setOnGuessYouLikeNumChangeListener(listener: (Int, String, Boolean) -> Unit) {
        // Stored on the adapter, which invokes it with the quantity change of a recommended item.
        guessYouLikeAdapter.onItemSelectNumChangedListener = listener
    }

    override fun setCouldChangeGuessYouLikeNum(enable: Boolean) {
        guessYouLikeAdapter.mCouldChange = enable
    }

    /**
     * Quantity changes on recommended items are re-enabled after each data swap, even if
     * setCouldChangeGuessYouLikeNum had turned them off.
     */
    override fun replaceGuessListData(data: List<GoodsDTO>) {
        (footerView.rcv_guess.adapter as ActivityGoodsAdapter).replaceData(data)
        guessYouLikeAdapter.mCouldChange = true
    }

    override fun isGuessListDataEmpty(): Boolean {
        // The grid's adapter is guessYouLikeAdapter, so this checks the same data that
        // replaceGuessListData fills.
        return (footerView.rcv_guess.adapter as ActivityGoodsAdapter).data.isEmpty()
    }

    override fun onDestroy() {
        super.onDestroy()
        isDestroy = true
    }
}
