/*
 * Ties the find screen's model, view and presenter together. The model publishes each page as a
 * list paired with a flag. As FindModel sets it, the flag is true for page 0, which tells
 * FindPresenter to replace the list instead of appending.
 */
package com.priririx.dapei.fragment.find

import androidx.lifecycle.MutableLiveData
import androidx.recyclerview.widget.RecyclerView
import com.priririx.dapei.bean.dto.FindDTO
import tech.pririnor.common.base.IBaseFragment
import tech.pririnor.common.widget.RefreshLayout

interface FindContract {

    interface Model {
        fun refresh()
        fun loadMore()

        fun getLiveData(): MutableLiveData<Pair<List<FindDTO>,Boolean>>

    }

    interface View : IBaseFragment {


        fun getRcv(): RecyclerView
        fun getRefreshLayout(): RefreshLayout
        /**
         * 切换状态栏
         */
        fun changeStatusBar()
        /**
         * 初始化ToolBar
         */
        fun initToolBar()
    }

    interface Presenter
}
