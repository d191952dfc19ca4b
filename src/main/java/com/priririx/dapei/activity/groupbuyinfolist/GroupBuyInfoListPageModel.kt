/*
 * Feeds PageModel with pages of group-buy entries. It posts page and size as JSON to the
 * GROUP_BUY_INFOS endpoint and pairs each response with the list inside its data.page.
 */
package com.priririx.dapei.activity.groupbuyinfolist

import com.priririx.dapei.bean.dto.GetGroupBuyInfosDTO
import com.priririx.dapei.bean.dto.GroupBuyInfo
import com.priririx.dapei.constant.ApiAddress
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken

import io.reactivex.rxjava3.core.Observable

import tech.pririnor.common.bean.ResponseBean
import tech.pririnor.common.model.PageModel
import tech.pririnor.common.util.HttpUtils

class GroupBuyInfoListPageModel : PageModel<GroupBuyInfo, ResponseBean<GetGroupBuyInfosDTO>>() {

    /**
     * PageModel counts pages from 0 and the server from 1. A null page list is passed through as
     * the second element.
     */
    override fun requestList(tab: Int, page: Int): Observable<Pair<ResponseBean<GetGroupBuyInfosDTO>, List<GroupBuyInfo>?>> {
        // Example: PageModel page 0 is sent as page 1, and a response without data gives a null
        // list.
        return getGroupBuyInfos(page + 1).map { Pair(it, it.data?.page?.list) }
    }

    private fun getGroupBuyInfos(page: Int): Observable<ResponseBean<GetGroupBuyInfosDTO>> = HttpUtils.postU(
        ApiAddress.HOST_JAVA + ApiAddress.GROUP_BUY_INFOS,
        object : TypeToken<ResponseBean<GetGroupBuyInfosDTO>>() {},
        JsonObject().apply {
            addProperty("page", page)
            // pageSize comes from PageModel, so server pages match the size the base class works
            // with.
            addProperty("size", pageSize)
        },
    )
}
