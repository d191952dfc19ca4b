/*
 * Drives a two-level category screen: it sets up the view, asks the model for data and pushes what
 * the model's live data publishes back into the view. Results reach the view only through the two
 * observers registered in observeLifeCycle. Each new first-level list also triggers a second-level
 * request for its first entry, so the first list is shown before the second one is fetched.
 */
package com.priririx.dapei.fragment.categoryfirst

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import tech.pririnor.common.base.BasePresenter

class CategoryPresenter(val view: CategoryContract.View) : BasePresenter(), CategoryContract.Presenter {


    private val model: CategoryContract.Model = CategoryModel()

    override fun observeLifeCycle(lifecycleOwner: LifecycleOwner) {
        model.firstData.observe(lifecycleOwner, Observer { data ->
            if (data == null) {
                return@Observer
            }
            view.replaceFirstCategoryData(data.category)
            // An empty first-level list sends no second-level request.
            if (data.category.isNotEmpty()) {
                model.getSecondCategory(view, data.category.first().categoryId)
            }


        })

        model.secondData.observe(lifecycleOwner, Observer { data ->
            if (data == null) {
                return@Observer
            }
            view.replaceSecondCategoryData(data)
        })
    }

    override fun initView() {
        view.initToolBar()
        view.initFirstCategoryView()
        view.initRefreshLayout()
        view.initSecondCategoryLayout()
        view.setOnFirstCategoryClickListener {
            model.getSecondCategory(view, it)
        }
        view.setOnHiddenChanged { hidden ->
            if (hidden) {
            } else {
                // With a null adapter the ?. call yields null, which is not equal to 0, so nothing
                // is fetched; only an adapter holding zero items triggers a reload.
                if (view.firstCategory.adapter?.itemCount == 0) {
                    getFirstCategory()
                }
                view.changeStatusBar()
            }
        }
    }

    // ========================================================================================
    //                                   获取一级分类
    // ========================================================================================
    /**
     * 获取一级分类
     */
    private fun getFirstCategory() {
        model.getFirstCategory(view)
    }


}
