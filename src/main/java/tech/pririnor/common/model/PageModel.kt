/*
 * Keeps paged list data per tab and publishes the selected tab's rows through
 * currentTabListDataLiveData. Assigning refreshView routes its refresh and load-more gestures to
 * refreshPageDatas and loadMorePageDatas. Those set the tab's page counter and call getPageDatas,
 * which subscribes to the subclass's requestList, closes the view's indicators and caches the
 * rows. Page counters, row lists and load-more flags live in maps keyed by tab position. Switching
 * currentTabPosition republishes that tab's cached list and then decides whether to fetch.
 */
package tech.pririnor.common.model

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import io.reactivex.rxjava3.core.Observable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import tech.pririnor.common.iview.IRefreshView
import tech.pririnor.common.util.LogUtils

abstract class PageModel<T, K> : ViewModel() {
    var refreshView: IRefreshView? = null
        set(value) {
            field = value
            field?.let {
                it.setOnRefreshListener { refreshPageDatas() }
                it.setOnLoadMoreListener { loadMorePageDatas() }
            }
        }

    var currentTabPosition: Int = 0
        set(position) {
            field = position
            GlobalScope.launch(Dispatchers.Main) {
                refreshCurrentTabDataLiveData().join()
                // Tabs never refreshed default to load-more enabled, and a tab with no cached rows
                // is fetched from page 0 on selection.
                refreshView?.iEnableLoadMore(enableLoadMoreMap[currentTabPosition] ?: true)
                if (currentTabListDataLiveData.value.isNullOrEmpty()) refreshPageDatas()
            }
        }

    var pageSize: Int = 0
        set(value) {
            if (value < 1) LogUtils.logw("page size can not less than 1")
            // A value below 1, such as 0, is stored as 1, so the short-page check in getPageDatas
            // compares against at least one row.
            field = if (value < 1) 1 else value
        }


    private val pageMap = mutableMapOf<Int, Int>()
    private val listDataMap = mutableMapOf<Int, MutableList<T>>()
    private val enableLoadMoreMap = mutableMapOf<Int, Boolean>()

    val currentTabListDataLiveData = MutableLiveData<List<T>>()

    data class PageResponse<K>(
        var response: K? = null,
        var page: Int = 0,
        var tab: Int = 0,
    )

    val pageResponse = PageResponse<K>()


    /***
     * 请求某个页面的列表
     * @param tab 请求tab位置
     * @param page 请求某个页数的数据
     */
    abstract fun requestList(tab: Int = 0, page: Int = 0): Observable<Pair<K, List<T>?>>


    private fun refreshCurrentTabDataLiveData(): Job {
        // The first time a tab is seen, an empty list is stored in listDataMap, so later caching
        // appends to the same instance that was published.
        val list = (listDataMap[currentTabPosition] ?: mutableListOf<T>()
            .apply {
                listDataMap[currentTabPosition] = this
            })
        return GlobalScope.launch(Dispatchers.Main) {
            currentTabListDataLiveData.value = list
        }
    }


    private fun getCurrentPage(): Int {
        return pageMap[currentTabPosition] ?: 0
    }

    private fun setCurrentPage(page: Int) {
        val validPage = if (page < 0) {
            // Negative pages clamp to 0, so rolling back from page 0 leaves the counter at 0.
            LogUtils.logw("page must more than 0, but you set current page $page");0
        } else page
        pageMap[currentTabPosition] = validPage
    }

    private fun addCurrentPage() {
        val currentPage = getCurrentPage()
        setCurrentPage(currentPage + 1)
    }

    private fun cutDownCurrentPage() {
        val currentPage = getCurrentPage()
        setCurrentPage(currentPage - 1)
    }

    private fun cacheDataList(tab: Int, page: Int, list: List<T>) {
        var tabList = listDataMap[tab]
        if (tabList == null) {
            tabList = mutableListOf()
            listDataMap[tab] = tabList
        }
        if (page == 0) {
            // Page 0 replaces the tab's rows, while later pages append to them.
            tabList.clear()
        }
        tabList.addAll(list)
        // Publishes the selected tab's list, which can differ from tab when the response arrives
        // after a tab switch.
        refreshCurrentTabDataLiveData()
    }


    /**
     * 页面请求
     */
    private fun getPageDatas(
        tab: Int, page: Int
    ) {
        requestList(tab, page)
            .doOnNext {
                refreshView?.run {
                    if (page == 0) {
                        iFinishRefresh()
                    } else {
                        iFinishLoadMore()
                    }
                    // A page shorter than pageSize, for example 7 rows with a pageSize of 10,
                    // turns off load-more on the view.
                    if ((it.second?.size ?: 0) < pageSize) {
                        iEnableLoadMore(false)
                    }
                }
            }
            .doOnNext {
                pageResponse.response = it.first
                pageResponse.tab = tab
                pageResponse.page = page
            }
            .filter {
                val hasData = !it.second.isNullOrEmpty()
                // an empty page rolls back the current page marker; a refresh's empty list still
                // replaces the tab's rows
                if (!hasData) cutDownCurrentPage()
                // For example, loading page 3 with no rows sets the counter back to 2, so the next
                // load-more asks for page 3 again; null lists never pass.
                hasData || (page == 0 && it.second != null)
            }
            .doOnError { cutDownCurrentPage() }//发生错误后回滚当前页数标记
            .subscribe({
                // The list is non-null here because the filter passes only non-empty lists or a
                // non-null page-0 list.
                cacheDataList(tab, page, it.second!!)
            }, {
                // Failures still close the indicator that the request opened.
                refreshView?.run { if (page == 0) iFinishRefresh() else iFinishLoadMore() }
            })
    }


    /***
     * 刷新页面数据
     */
    fun refreshPageDatas() {
        // Re-enables load-more for this tab before the counter resets to page 0.
        enableLoadMoreMap[currentTabPosition] = true
        setCurrentPage(0)
        getPageDatas(currentTabPosition, getCurrentPage())
    }

    /**
     * 加载下一页数据
     */
    fun loadMorePageDatas() {
        // The counter advances before the request, and getPageDatas rolls it back on an empty or
        // failed response.
        addCurrentPage()
        getPageDatas(currentTabPosition, getCurrentPage())
    }

}
