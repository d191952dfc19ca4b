/*
 * Builds the category screen from a vertical first-level list and a second-level list whose rows
 * each hold a three-column grid of third-level items. The CategoryPresenter made in
 * obtainPresenter receives this fragment as its view. The replace methods cast the adapters
 * installed by initFirstCategoryView and initSecondCategoryLayout, so those init methods must run
 * first. Tapping a first-level row highlights it and passes its categoryId to the listener set
 * through setOnFirstCategoryClickListener. Tapping a third-level cell opens
 * SecondCategoryActivity.
 */
package com.priririx.dapei.fragment.categoryfirst

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.priririx.dapei.R
import com.priririx.dapei.activity.categorysecond.SecondCategoryActivity
import com.priririx.dapei.activity.search.SearchActivity
import com.priririx.dapei.bean.dto.CategoryDTO

import tech.pririnor.common.base.BaseFragment
import tech.pririnor.common.base.BasePresenter
import tech.pririnor.common.extension.hide
import tech.pririnor.common.extension.load
import tech.pririnor.common.extension.show
import tech.pririnor.common.util.BarUtils
import tech.pririnor.common.util.WidgetUtils
import tech.pririnor.common.widget.RefreshLayout

class CategoryFragment : BaseFragment(), CategoryContract.View {

    /**
     * Cached by the firstCategory getter after its first lookup in mView.
     */
    private var rcvFirst: RecyclerView? = null

    private var rcvSecond: RecyclerView? = null

    private var onFirstCategoryClickListener: ((categoryId: String) -> Unit)? = null

    override fun getLayoutResId(): Int = R.layout.fragment_category

    override fun obtainPresenter(): BasePresenter = CategoryPresenter(this)

    /**
     * Uses view!!, so it throws if the fragment's view has not been created yet.
     */
    override fun initView() {
        BarUtils.setStatusBarCustom(view!!.findViewById<View>(R.id.fakeStatusBar))
    }

    override fun changeStatusBar() {
        BarUtils.setStatusBarLightMode(activity!!.window, true)
    }

    /**
     * Looks the view up once and then reuses it. The !! throws if R.id.rcv_first is missing from
     * mView.
     */
    override val firstCategory: RecyclerView
        get() {
            if (rcvFirst == null)
                rcvFirst = mView.findViewById(R.id.rcv_first)

            return rcvFirst!!
        }

    /**
     * Unlike the two list getters, this looks the view up on every access.
     */
    override val refreshLayout: RefreshLayout
        get() {
            return mView.findViewById(R.id.layout_refresh)
        }

    override val secondCategory: RecyclerView
        get() {
            if (rcvSecond == null)
                rcvSecond = mView.findViewById(R.id.rcv_second)

            return rcvSecond!!
        }

    override fun initToolBar() {
        val toolbar = mView.findViewById<View>(R.id.toolbar)

        toolbar.findViewById<TextView>(R.id.tv_title).apply {
            text = "分类"
            show()
        }

        toolbar.findViewById<View>(R.id.iv_back).hide()

        toolbar.findViewById<View>(R.id.iv_search).apply {
            show()
            setOnClickListener {
                val intent = Intent(context, SearchActivity::class.java)
                startActivity(intent)
            }
        }
    }

    /**
     * Each click first moves the highlight, then forwards the clicked item's categoryId to the
     * registered listener, if one is set.
     */
    override fun initFirstCategoryView() {
        firstCategory.apply {
            setHasFixedSize(true)

            val adapter = FirstCategoryAdapter()
            adapter.openLoadAnimation()
            adapter.setOnItemClickListener { _, _, position ->
                adapter.resetPosition(position)
                onFirstCategoryClickListener?.invoke(adapter.data.get(position).categoryId)
            }
            setAdapter(adapter)

            layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)

            addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL).apply {
                setDrawable(WidgetUtils.getDrawable(context, R.drawable.shape_height_1))
            })
        }
    }

    override fun setOnFirstCategoryClickListener(listener: (categoryId: String) -> Unit) {
        onFirstCategoryClickListener = listener
    }

    /**
     * replaceData redraws all rows, and resetPosition(0) then moves the highlight back to the
     * first row. For example, if row 3 was selected, rows 3 and 0 are rebound so that only row 0
     * is green.
     */
    override fun replaceFirstCategoryData(data: List<CategoryDTO.CategoryItemDTO>) {
        (firstCategory.adapter as FirstCategoryAdapter).apply {
            replaceData(data)
            resetPosition(0)
        }
    }

    /**
     * Disables both pull-to-refresh and load-more, so this layout never starts a refresh.
     */
    override fun initRefreshLayout() {
        mView.findViewById<RefreshLayout>(R.id.layout_refresh)
            .setEnableRefresh(false)
            .setEnableLoadMore(false)
    }

    /**
     * Adds two headers in order: the banner layout, then a blank spacer with a minimum height of
     * 10dp.
     */
    override fun initSecondCategoryLayout() {
        secondCategory.apply {
            setHasFixedSize(true)

            layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)

            val adapter = SecondCategoryAdapter()
            adapter.openLoadAnimation()

            val bottomHeadView = View(context).apply {
                minimumHeight = WidgetUtils.dp2px(context, 10F).toInt()
            }

            adapter.addHeaderView(LayoutInflater.from(context).inflate(R.layout.layout_category_second_banner, secondCategory, false))
            adapter.addHeaderView(bottomHeadView)
            setAdapter(adapter)
        }
    }

    /**
     * Only the first ad is shown. When the ad list is empty, the banner image is left as it was.
     */
    override fun replaceSecondCategoryData(data: CategoryDTO) {
        (secondCategory.adapter as SecondCategoryAdapter).apply {
            replaceData(data.category)
            if (data.ad.isNotEmpty()) {
                // Searches the adapter's header container, which holds the banner inflated in
                // initSecondCategoryLayout.
                val imageView = headerLayout.findViewById<ImageView>(R.id.iv)
                imageView.load(data.ad.first().adImage, 4F)
                imageView.setOnClickListener {

                }
            }
        }
    }

    /**
     * Tracks which row is highlighted. This adapter has no headers, so adapterPosition matches the
     * data index used in convert.
     */
    private inner class FirstCategoryAdapter: BaseQuickAdapter<CategoryDTO.CategoryItemDTO, BaseViewHolder>(R.layout.layout_category_first_item) {

        var currentPosition = 0
            private set

        private var oldPosition = 0

        /**
         * Only the old row and the new row are rebound. For example, with currentPosition 0 and a
         * tap on 3, oldPosition becomes 0, currentPosition becomes 3, and rows 0 and 3 are
         * redrawn.
         */
        internal fun resetPosition(position: Int){
            oldPosition = currentPosition

            currentPosition = position

            notifyItemChanged(oldPosition)
            notifyItemChanged(currentPosition)
        }

        override fun convert(helper: BaseViewHolder, item: CategoryDTO.CategoryItemDTO) {
            helper.setText(R.id.tv, item.name)

            // The selected row gets green text and a visible R.id.v marker. Every other row gets
            // gray90 text with the marker hidden.
            if (helper.adapterPosition == currentPosition){
                helper.setTextColor(R.id.tv, WidgetUtils.getColor(context!!, R.color.green))
                helper.setVisible(R.id.v, true)
            }else{
                helper.setTextColor(R.id.tv, WidgetUtils.getColor(context!!, R.color.gray90))
                helper.setVisible(R.id.v, false)
            }
        }
    }

    /**
     * Each row binds a nested grid that shows the item's children.
     */
    private inner class SecondCategoryAdapter: BaseQuickAdapter<CategoryDTO.CategoryItemDTO, BaseViewHolder>(R.layout.layout_category_second_item) {

        override fun convert(helper: BaseViewHolder, item: CategoryDTO.CategoryItemDTO) {
            val itemView = helper.itemView

            itemView.findViewById<TextView>(R.id.tv).text = item.name

            val rcv = itemView.findViewById<RecyclerView>(R.id.rcv_category_third)

            // Configures the grid only once per row view, so a recycled row does not stack a
            // second set of dividers or replace its adapter.
            if (rcv.adapter == null){
                rcv.layoutManager = GridLayoutManager(rcv.context, 3, RecyclerView.VERTICAL, false)

                val thirdAdapter = ThirdCategoryAdapter()
                thirdAdapter.openLoadAnimation()
                rcv.setAdapter(thirdAdapter)

                val horizontalItemDecoration = DividerItemDecoration(rcv.context, DividerItemDecoration.VERTICAL).apply {
                    setDrawable(WidgetUtils.getDrawable(rcv.context, R.drawable.shape_height_10))
                }

                rcv.addItemDecoration(horizontalItemDecoration)

                val verticalItemDecoration = DividerItemDecoration(rcv.context, DividerItemDecoration.HORIZONTAL).apply {
                    setDrawable(WidgetUtils.getDrawable(rcv.context, R.drawable.shape_width_10))
                }

                rcv.addItemDecoration(verticalItemDecoration)
            }

            (rcv.adapter as ThirdCategoryAdapter).apply {
                // A category without children empties the grid, so a recycled row shows none of
                // the previous category's.
                replaceData(item.child ?: emptyList())

                // Set again on every bind, so the click uses the item currently bound to this row.
                // Here data[position] is the tapped child in the grid.
                setOnItemClickListener { _, _, position ->
                    SecondCategoryActivity.startActivity(rcv.context, data[position].categoryId, position, item, item.name.toString())
                }
            }
        }

        /**
         * A grid cell showing a child's image and name.
         */
        private inner class ThirdCategoryAdapter: BaseQuickAdapter<CategoryDTO.CategoryItemDTO, BaseViewHolder>(R.layout.layout_category_third_item) {

            override fun convert(helper: BaseViewHolder, item: CategoryDTO.CategoryItemDTO) {
                val itemView = helper.itemView
                itemView.findViewById<ImageView>(R.id.iv).load(item.image)
                itemView.findViewById<TextView>(R.id.tv).text = item.name
            }
        }
    }

}
