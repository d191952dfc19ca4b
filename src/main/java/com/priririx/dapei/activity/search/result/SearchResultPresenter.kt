/*
 * Backs the search-result screen: init takes the first goods page and the search key from a
 * Bundle, and initView must run after it because it re-renders that stored data and wires refresh,
 * load-more, search-box and cart clicks to the view. Refresh and load-more share one page counter,
 * resetting it to replace the list or advancing it to append. observeLifeCycle mirrors the cart's
 * live data onto the cart badge.
 */
package com.priririx.dapei.activity.search.result

import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.LifecycleOwner
import com.priririx.dapei.activity.main.MainActivity
import com.priririx.dapei.activity.search.SearchActivity
import com.priririx.dapei.activity.search.SearchContract
import com.priririx.dapei.activity.search.SearchModel
import com.priririx.dapei.bean.dto.SearchResponseDTO
import com.priririx.dapei.common.CartModelNew
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import tech.pririnor.common.base.BasePresenter
import tech.pririnor.common.extension.observe
import tech.pririnor.common.helper.Live
import tech.pririnor.common.util.RetrofitUtils

class SearchResultPresenter(private val view: SearchResultContract.View) : BasePresenter(), SearchResultContract.Presenter {
    private val model: SearchContract.Model = SearchModel()
    private lateinit var data: SearchResponseDTO
    /**
     * Starts at 1 for the page already delivered in the bundle, so the first load-more requests
     * page 2.
     */
    private var page = 1
    private var key: String = ""

    override fun init(bundle: Bundle) {
        // Both extras must be present; a missing one throws here before the view is filled.
        data = bundle.getParcelable<SearchResponseDTO>("data")!!
        key = bundle.getString("searchKey")!!
        view.replaceGoodsData(data.goodsList)
        view.setSearch(key)
    }

    override fun observeLifeCycle(lifecycleOwner: LifecycleOwner) {
        CartModelNew.cartDataUpdateLiveData.observe(lifecycleOwner) {
            // A null update shows zero rather than reading cartInfo.
            if (it == null) {
                view.setCartNum(0)
            } else {
                view.setCartNum(CartModelNew.cartInfo.numActive)
            }
        }
    }

    override fun initView() {
        view.initRefreshView()
        view.initGoodsList()
        view.replaceGoodsData(data.goodsList)
        view.setOnSearchViewClickListener {
            view.context.startActivity(Intent(view.context, SearchActivity::class.java))
        }
        view.setOnRefreshListener {
            // Reset first so later load-mores continue from the refreshed results.
            page = 1
            model.search(key, page)
                .observeOn(AndroidSchedulers.mainThread())
                .compose(
                        Live.bindLifecycle(view.activity)
                )
                .doOnNext {
                    view.finishRefresh()
                }.subscribe {
                    if (RetrofitUtils.isErrorCheckViewVisibleAndData(view, it)) return@subscribe
                    view.replaceGoodsData(it.data!!.goodsList)
                }
        }
        view.setOnLoadMoreListener {
            page++
            model.search(key, page)
                .observeOn(AndroidSchedulers.mainThread())
                .compose(
                    Live.bindLifecycle(view.activity)
                )
                .doOnNext {
                    view.finishRefresh()
                }.subscribe {
                    // On an error the counter is rolled back, e.g. a failed request for page 4
                    // returns it to 3 so the next scroll asks for page 4 again.
                    if (RetrofitUtils.isErrorCheckViewVisibleAndData(view, it)) {
                        if (page > 1) {
                            page--
                        }
                        return@subscribe
                    }
                    view.loadMoreGoodsData(it.data!!.goodsList)
                }
        }
        view.setOnCartClickListener {
            MainActivity.startActivity(view.context, true)
        }
    }
}
