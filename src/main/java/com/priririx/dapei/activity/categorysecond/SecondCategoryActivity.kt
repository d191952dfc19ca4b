/*
 * Shows the goods of one category: a scrollable strip of category tabs, a sort popup, a
 * pull-to-refresh goods list and a cart button with a count badge. The activity holds almost no
 * logic of its own. Its SecondCategoryContract.View methods are wiring points: the presenter from
 * obtainPresenter calls them to set up views, attach callbacks and push list data and cart counts.
 * The list methods cast rcv.adapter to GoodsListAdapter, so initContentView must run before them.
 * A sort choice goes from the popup through onSortDoneListener to the callback registered with
 * setOnSortDoneListener.
 */
package com.priririx.dapei.activity.categorysecond

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.priririx.dapei.R
import com.priririx.dapei.adapter.recyclerview.GoodsListAdapter
import com.priririx.dapei.bean.dto.CategoryDTO
import com.priririx.dapei.bean.dto.GoodsDTO
import com.priririx.dapei.view.OnTouchListenerForMove
import com.priririx.dapei.view.SecondCategorySortPopup
import com.flyco.tablayout.listener.CustomTabEntity
import com.flyco.tablayout.listener.OnTabSelectListener
import java.util.ArrayList
import kotlinx.android.synthetic.main.activity_second_category.*
import tech.pririnor.common.base.BaseActivity
import tech.pririnor.common.extension.hide
import tech.pririnor.common.extension.setOnClickListener
import tech.pririnor.common.extension.show
import tech.pririnor.common.util.ScreenUtils
import tech.pririnor.common.util.WidgetUtils
import tech.pririnor.common.widget.RefreshLayout

class SecondCategoryActivity : BaseActivity<SecondCategoryContract.Presenter>(), SecondCategoryContract.View {

    companion object {
        //启动二级页面
        fun startActivity(
                context: Context,
                categoryId: String,
                secondCategoryPosition: Int,//初始分类
                categoryItem: CategoryDTO.CategoryItemDTO,//一级分类
                title: String
        ) {
            // Every argument is packed into one Bundle stored under the "data" extra, so the
            // receiving side must read that bundle rather than the intent's own extras.
            val intent = Intent(context, SecondCategoryActivity::class.java)
            val bundle = Bundle().apply {
                putString("categoryId", categoryId)
                putParcelable("categoryItem", categoryItem)
                putString("title", title)
                putInt("position", secondCategoryPosition)
            }
            intent.putExtra("data", bundle)
            context.startActivity(intent)
        }
    }

    /**
     * Null until setOnSortDoneListener runs. The popup callback reads it only when a sort
     * finishes, so registering after initFilterView still works, but a sort picked before
     * registration is dropped.
     */
    private var onSortDoneListener: ((Int) -> Unit)? = null

    override fun obtainPresenter(): SecondCategoryContract.Presenter = SecondCategoryPresenter(this)

    override fun onRestart() {
        super<BaseActivity>.onRestart()

        //刷新每个item的已选数量
        rcv.adapter?.run {
            // Rebinding every row lets each item show selected counts that may have changed while
            // the activity was stopped.
            notifyItemRangeChanged(0, itemCount)
        }
    }

    override fun initView() {
        v_cart.setOnTouchListener(OnTouchListenerForMove())
    }

    override fun initToolbar(title: String, onSearchClickListener: () -> Unit) {
        layout_toolbar.run {
            findViewById<View>(R.id.iv_back).setOnClickListener(1000) {
                finish()
            }
            findViewById<TextView>(R.id.tv_title).run {
                text = title
                show()
            }

            findViewById<View>(R.id.iv_search).setOnClickListener {
                onSearchClickListener()
            }
        }
    }

    override fun initTabLayout(
            data: ArrayList<CustomTabEntity>,
            currentTabPosition: Int,
            onTabSelectListener: (Int) -> Unit
    ) {

        tab.run {
            setTabData(data)

            currentTab = currentTabPosition

            // The centring math assumes every tab is this fixed 70dp wide. The width is converted
            // to pixels once and shared by the select listener and the initial scroll.
            val tabWidthPx = WidgetUtils.dp2px(this.context, 70f)
            setOnTabSelectListener(object : OnTabSelectListener {
                override fun onTabSelect(position: Int) {
                    onTabSelectListener.invoke(position)

                    //让选中的tab滚动到屏幕中间
                    val scrollToX = position * tabWidthPx - (ScreenUtils.getScreenWidth() / 2) + (tabWidthPx / 2)
                    scrollView_tab.smoothScrollTo(scrollToX.toInt(), 0)
                }

                // A reselect still reports the position to the caller, but the strip is not
                // scrolled again.
                override fun onTabReselect(position: Int) {
                    onTabSelectListener.invoke(position)
                }
            })

            // Posted so it runs after the tab strip has been laid out. It uses the same formula as
            // the select listener, but with an instant scrollTo for the starting tab.
            post {
                val scrollToX = currentTab * tabWidthPx - (ScreenUtils.getScreenWidth() / 2) + (tabWidthPx / 2)
                scrollView_tab.scrollTo(scrollToX.toInt(), 0)
            }
        }
    }

    override fun setOnSortDoneListener(listener: (Int) -> Unit) {
        onSortDoneListener = listener
    }

    override fun initRefreshView() {
        // Both gestures are enabled here; their callbacks come through setOnRefreshListener and
        // setOnLoadMoreListener.
        mFilterContentView.run {
            setEnableRefresh(true)
            setEnableLoadMore(true)
        }
    }

    override fun finishRefresh() {
        // Both are stopped because one view handles refresh and load more, and the caller does not
        // say which of them finished.
        mFilterContentView.run {
            finishRefresh()
            finishLoadMore()
        }
    }

    override fun setOnRefreshListener(listener: () -> Unit) {
        mFilterContentView.setOnRefreshListener {
            listener()
        }
    }

    override fun setOnLoadMoreListener(listener: () -> Unit) {
        mFilterContentView.setOnLoadMoreListener {
            listener()
        }
    }

    override fun initContentView() {
        rcv.run {
            setHasFixedSize(true)
            layoutManager = LinearLayoutManager(this.context, RecyclerView.VERTICAL, false)

            val adapter = GoodsListAdapter().apply {
                openLoadAnimation()
            }
            setAdapter(adapter)

            addItemDecoration(DividerItemDecoration(this.context, DividerItemDecoration.VERTICAL).apply {
                setDrawable(WidgetUtils.getDrawable(context, R.drawable.shape_height_05_solid_gray_e1))
            })
        }
    }

    override fun initFilterView() {
        // The popup is built once and reused on every tap of tv_sort; its result is forwarded
        // through onSortDoneListener.
        val sortPopup = SecondCategorySortPopup(this)
        sortPopup.setOnSortDoneListener { onSortDoneListener?.invoke(it) }
        tv_sort.setOnClickListener { sortPopup.showPopupWindow() }
    }

    /**
     * Needs initContentView first, because the cast fails if rcv has no GoodsListAdapter. The same
     * holds for the two data methods below.
     */
    override fun setOnGoodsSelectNumChangedListener(listener: (Int, String, Boolean) -> Unit) {
        (rcv.adapter as GoodsListAdapter).apply {
            // The adapter's callback is passed through unchanged; the argument order is described
            // on the contract.
            setOnItemSelectNumChangedListener { num, goodsId, isAdd ->
                listener(num, goodsId, isAdd)
            }
        }
    }

    override fun replaceContentData(data: List<GoodsDTO>) {
        (rcv.adapter as GoodsListAdapter).run {
            replaceData(data)
        }
    }

    override fun loadMoreContentData(data: List<GoodsDTO>) {
        (rcv.adapter as GoodsListAdapter).run {
            loadMoreData(data)
        }
    }

    override fun setCartNum(num: Int) {
        // Negative counts are ignored and leave the badge and background as they were. For
        // example, 0 hides the badge and shows the gray background, while 3 shows "3" on a green
        // background.
        if (num < 0)
            return

        if (num == 0) {
            tv_cart_total_num.hide()
            v_cart.setBackgroundResource(R.drawable.cart_flow_gray)
        } else {
            tv_cart_total_num.run {
                show()
                text = num.toString()
            }
            v_cart.setBackgroundResource(R.drawable.cart_flow_green)
        }

    }

    override fun setOnCartClickListener(listener: () -> Unit) {
        v_cart.setOnClickListener {
            listener()
        }
    }

    /**
     * The synthetic references rcv, tab, v_cart and the others are imported from
     * activity_second_category, so this must be the layout that gets inflated.
     */
    override fun setContentViewResId(): Int {
        return R.layout.activity_second_category
    }
}
