/*
 * Pairs a banner string with one page of GroupBuyInfo items.
 */
package com.priririx.dapei.bean.dto

import com.priririx.common.bean.PageData

data class GetGroupBuyInfosDTO(
    val banner: String,
    val page: PageData<GroupBuyInfo>
)
