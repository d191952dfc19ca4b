/*
 * Shows a recommendation category page: it reads the item ID and title from the launch Bundle,
 * sets up the view, and loads the goods list one page at a time through the model. Pull-to-refresh
 * resets to page 1 and replaces the list. Load-more advances the shared page counter and appends
 * results, and a failed load steps the counter back. The cart summary comes from CartModelNew and
 * is refreshed whenever its LiveData emits. init must run before initView and initData, because
 * both read the lateinit id and title.
 */
package com.priririx.dapei.activity.recommenddetails

import android.os.Bundle
import androidx.lifecycle.LifecycleOwner
import com.priririx.dapei.activity.main.MainActivity
import com.priririx.dapei.common.CartModelNew
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import tech.pririnor.common.base.BasePresenter
import tech.pririnor.common.bean.ResponseBean
import tech.pririnor.common.extension.observe
import tech.pririnor.common.helper.Live

/**
 * 推荐的具体页面控制层
 */
class RecommendDetailsPresenter(val view: RecommendDetailsContract.View) : BasePresenter(), RecommendDetailsContract.Presenter {

    private val model: RecommendDetailsContract.Model = RecommendDetailsModel()

    private lateinit var id: String

    private lateinit var title: String

    /**
     * Holds the last requested page, starting at 1; the response handler reads it to choose
     * between replacing and appending.
     */
    private var page: Int = 1

    override fun init(bundle: Bundle) {
        // A missing "ID" or "title" extra throws here because of the !!.
        id = bundle.getString("ID")!!
        title = bundle.getString("title")!!
    }

    override fun initView() {
        view.setTitle(title)
        view.initRefreshView()
        view.setOnRefreshListener { refreshData() }
        view.setOnLoadMoreListener { loadMoreData() }

        view.initGoodsListView()
        view.initCartView()
        // The cart price is force-unwrapped, so a null price throws.
        view.setCurrentCartNumAndPrice(CartModelNew.cartInfo.num, CartModelNew.cartInfo.price!!)
        view.setOnCartClickListener { MainActivity.startActivity(view.context, true) }
    }

    override fun observeLifeCycle(lifecycleOwner: LifecycleOwner) {
        CartModelNew.cartDataUpdateLiveData.observe(lifecycleOwner) {
            // Null emissions are skipped; otherwise the totals are read again from
            // CartModelNew.cartInfo rather than from the emitted value.
            if (it == null) return@observe
            view.setCurrentCartNumAndPrice(CartModelNew.cartInfo.num, CartModelNew.cartInfo.price!!)
        }
    }

    override fun initData() {
        refreshData()
    }

    private fun refreshData() {
        page = 1
        requestData()
    }

    private fun loadMoreData() {
        // For example, page 2 becomes 3 before the request; if that page fails, the handler puts
        // it back to 2, so the next load-more asks for 3 again.
        page++
        requestData()
    }

    private fun requestData() {
        model
            .getGoodsList(id, page)
            .observeOn(AndroidSchedulers.mainThread())
            .compose(Live.bindLifecycle(view.activity))
            .subscribe {
                // This runs before any check, so the refresh or load indicator stops even for a
                // null or failed response.
                view.finishRefresh()
                if (it == null) return@subscribe
                // A failed page is asked for again by the next load-more.
                if (it.code == null || it.code != ResponseBean.SUCCESS) {
                    // Page 1 is never decremented, so a failed refresh stays on page 1.
                    if (page > 1) page--
                    return@subscribe
                }
                val data = it.data ?: return@subscribe
                data.categoryInfo?.let { info ->
                    view.setBannerImage(info.discoverImage ?: "")
                }
                if (data.goodsList == null) {
                    // An absent list becomes empty, so page 1 clears the view and load-more
                    // appends nothing.
                    data.goodsList = emptyList()
                }
                // The page field at the time the response arrives decides whether the list is
                // replaced or extended.
                if (page == 1) {
                    view.refreshGoodsListView(data.goodsList!!)
                } else {
                    view.loadMoreGoodsListView(data.goodsList!!)
                }
            }
    }

}
