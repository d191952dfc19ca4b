/*
 * Declares the three roles of the category screen. The View exposes the first- and second-level
 * lists and the refresh layout, and takes replacement data. The Presenter only needs initView. The
 * Model fetches each level and publishes the results through LiveData instead of returning them,
 * so callers observe firstData and secondData after calling the getters.
 */
package com.priririx.dapei.fragment.categoryfirst

import androidx.lifecycle.MutableLiveData
import androidx.recyclerview.widget.RecyclerView

import com.priririx.dapei.bean.dto.CategoryDTO

import tech.pririnor.common.base.IBaseFragment
import tech.pririnor.common.widget.RefreshLayout

interface CategoryContract{

    interface View: IBaseFragment{
        /**
         * 改变状态栏字体颜色
         */
        fun changeStatusBar()

        /**
         * 获取 第一级 RecylerView
         */
        val firstCategory: RecyclerView

        /**
         * 设置点击事件
         */
        fun setOnFirstCategoryClickListener(listener:(categoryId: String) -> Unit)

        /**
         * 替换第一级数据
         */
        fun replaceFirstCategoryData(data: List<CategoryDTO.CategoryItemDTO>)
        /**
         * 初始化Toolbar
         */
        fun initToolBar()
        /**
         * 初始化第一分类
         */
        fun initFirstCategoryView()
        /**
         * 初始化刷新布局
         */
        fun initRefreshLayout()
        /**
         * 初始化第二分类
         */
        fun initSecondCategoryLayout()

        /**
         * 获取 第二级 RecylerView
         */
        val secondCategory: RecyclerView

        /**
         * 获取 RefreshLayout
         */
        val refreshLayout: RefreshLayout

        /**
         * Takes the whole CategoryDTO rather than a list, because the fragment also reads its ad
         * entries for the header banner.
         */
        fun replaceSecondCategoryData(data: CategoryDTO)
    }

    interface Presenter{
        /**
         * 初始化视图
         */
        fun initView()
    }

    /**
     * The fetch methods return nothing and need the fragment, which the model hands to its error
     * check before posting data.
     */
    interface Model{
        /**
         * 获取第一级数据
         */
        fun getFirstCategory(view: IBaseFragment)

        /**
         * 获取第一级liveData数据
         */
        val firstData: MutableLiveData<CategoryDTO>

        /**
         * 获取第二级数据
         */
        fun getSecondCategory(view: IBaseFragment, id: String)

        /**
         * 获取第二级liveData数据
         */
        val secondData: MutableLiveData<CategoryDTO>
    }
}
