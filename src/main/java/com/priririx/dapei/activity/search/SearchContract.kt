/*
 * Declares the three roles of the search screen. The View exposes history and popular-key lists
 * plus listener hooks, the Presenter accepts only a search request, and the Model supplies network
 * search, popular keys and history stored in SharedPreferences. The Model's two search overloads
 * differ only in that the one given SharedPreferences also records the key in history.
 */
package com.priririx.dapei.activity.search

import android.content.SharedPreferences
import com.priririx.dapei.bean.dto.SearchResponseDTO
import io.reactivex.rxjava3.core.Observable
import tech.pririnor.common.base.IBaseView
import tech.pririnor.common.bean.ResponseBean

interface SearchContract {

    interface View : IBaseView {

        /*----------搜索历史----------*/

        fun setOnSearchClickListener(listener: (String) -> Unit)

        fun initSearchHistoryView()

        fun setOnClearSearchHistoryClickListener(listener: () -> Unit)

        fun replaceHistoryData(data: List<String>)

        /*----------热门搜索----------*/

        fun initPopularSearchView()

        fun replacePopularSearchData(data: List<String>)

        fun hidePopularSearchView()

        fun setSearch(key: String)
    }

    interface Presenter {

        fun search(key: String)

    }

    interface Model {

        fun search(key: String, page: Int): Observable<ResponseBean<SearchResponseDTO>>

        fun search(sharedPreferences: SharedPreferences, key: String, page: Int): Observable<ResponseBean<SearchResponseDTO>>

        fun getHotKey(): Observable<ResponseBean<List<String>>>

        /**
         * The default for userId is declared here because an overriding function cannot restate
         * it.
         */
        fun getSearchHistory(sharedPreferences: SharedPreferences, userId: String = ""): Observable<ResponseBean<List<String>>>

        fun clearHistory(sharedPreferences: SharedPreferences)

    }
}
