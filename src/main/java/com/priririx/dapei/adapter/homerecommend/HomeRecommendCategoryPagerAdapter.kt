/*
 * Splits a flat list of recommended menu entries into pages of ten for a ViewPager, each page a
 * five-column grid whose item clicks go to onItemClickListener. setDataList fills the shared list,
 * getCount derives the page count from it, and instantiateItem slices out one page and builds its
 * grid. Each page view doubles as the key object returned to the pager.
 */
package com.priririx.dapei.adapter.homerecommend

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.priririx.dapei.R
import com.priririx.dapei.bean.dto.HomeRecommendMenuDTO
import com.priririx.dapei.view.GridDividerItemDecoration

import tech.pririnor.common.extension.load
import tech.pririnor.common.extension.toPx
import tech.pririnor.common.util.WidgetUtils

class HomeRecommendCategoryPagerAdapter : PagerAdapter() {

    /**
     * Read when a cell is tapped, so it can be set or replaced after pages already exist.
     */
    var onItemClickListener: ((HomeRecommendMenuDTO) -> Unit)? = null

    private val datas = mutableListOf<HomeRecommendMenuDTO>()

    /**
     * Replaces the list contents; a null list leaves it empty. It does not notify the pager
     * itself.
     */
    fun setDataList(dataList: List<HomeRecommendMenuDTO>?) {
        datas.clear()
        dataList?.let {
            datas.addAll(it)
        }
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view == `object`
    }

    override fun getCount(): Int {
        // 每页2行5列显示，所以每页显示10个
        val count = datas.size / 10
        // Rounds up. For example, 23 entries give 2 full pages plus 1 partial page, so 3; 20
        // entries give 2; an empty list gives 0.
        return if (datas.size % 10 == 0) {
            count
        } else {
            count + 1
        }
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view =
            LayoutInflater.from(container.context).inflate(R.layout.layout_home_recommend_category_simple, null)
        // The adapter must attach the page to the container itself, so the view is inflated
        // without a parent and added here.
        container.addView(view)
        view.run {
            minimumHeight = WidgetUtils.dp2px(context, 181f).toInt()
        }
        view.findViewById<RecyclerView>(R.id.rcvCategory).run {
            setHasFixedSize(true)
            layoutManager = GridLayoutManager(this.context, 5, RecyclerView.VERTICAL, false)
            overScrollMode = View.OVER_SCROLL_NEVER
        }

        // 当前页数据
        val lastPageCount = datas.size % 10
        val pageDatas = mutableListOf<HomeRecommendMenuDTO>()
        // The partial last page sits at index size / 10, so with 23 entries position 2 copies
        // indices 20 to 22. When the size is a multiple of ten, that index is never requested and
        // every page takes ten.
        if (position == datas.size / 10) {
            // 最后一页不足10个的数量
            for (index in position * 10 until position * 10 + lastPageCount) {
                pageDatas.add(datas[index])
            }
        } else {
            for (index in position * 10 until (position + 1) * 10) {
                pageDatas.add(datas[index])
            }
        }

        view.findViewById<RecyclerView>(R.id.rcvCategory).adapter = Adapter(pageDatas)

        val itemDecoration = GridDividerItemDecoration(12.8f.toPx(), 0)
        // Every page inflates a new RecyclerView, so this decoration is added once per grid and
        // never stacks.
        view.findViewById<RecyclerView>(R.id.rcvCategory).addItemDecoration(itemDecoration)

        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View)
    }

    override fun getItemPosition(`object`: Any): Int {
        // 这里直接返回POSITION_NONE，这样做的效果就是刷新数据时都会重新初始化
        return POSITION_NONE
    }


    /**
     * Declared inner so its click handler can reach the outer onItemClickListener.
     */
    inner class Adapter(data: List<HomeRecommendMenuDTO>) : BaseQuickAdapter<HomeRecommendMenuDTO, BaseViewHolder>(R.layout.layout_home_recommend_category_simple_item, data) {

        override fun convert(helper: BaseViewHolder, item: HomeRecommendMenuDTO) {
            helper.let {
                it.itemView.let { itemView ->
                    itemView.setOnClickListener {
                        this@HomeRecommendCategoryPagerAdapter.onItemClickListener?.invoke(item)
                    }
                    val ivIcon = itemView.findViewById<ImageView>(R.id.ivCategory)
                    ivIcon.load(item.icon)

                    // A null name becomes empty text, so a reused cell does not keep an old name.
                    itemView.findViewById<TextView>(R.id.tvCategory).text = item.name ?: ""
                }
            }
        }
    }
}
