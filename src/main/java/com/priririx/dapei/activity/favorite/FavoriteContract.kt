/*
 * Defines the three roles of the favorites screen. The model fetches one page of goods as an
 * Observable, and the presenter adds nothing to the base lifecycle. The view exposes refresh
 * controls plus operations to replace or append list rows.
 */
package com.priririx.dapei.activity.favorite

import com.priririx.dapei.bean.dto.GoodsDTO

import io.reactivex.rxjava3.core.Observable

import tech.pririnor.common.base.IBasePresenter
import tech.pririnor.common.base.IBaseView
import tech.pririnor.common.bean.ResponseBean

interface FavoriteContract {

    interface Model {
        fun getFavoriteGoodsList(token: String, page: Int): Observable<ResponseBean<List<GoodsDTO>>>
    }

    interface Presenter : IBasePresenter

    interface View : IBaseView {
        fun initRefreshView()
        fun finishRefresh()
        fun setOnRefreshListener(listener: () -> Unit)
        fun setOnLoadMoreListener(listener: () -> Unit)
        fun initGoodsList()
        fun replaceGoodsData(data: List<GoodsDTO>)
        fun loadMoreGoodsData(data: List<GoodsDTO>)
    }
}
