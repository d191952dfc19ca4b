/*
 * Wraps either a home recommendation category or a product as one list item whose type tells a
 * multi-type adapter which layout to use; each constructor fills only its own payload, so the
 * other stays null.
 */
package com.priririx.dapei.bean.vo

import com.chad.library.adapter.base.entity.MultiItemEntity
import com.priririx.dapei.bean.dto.HomeRecommendCategoryDTO
import com.priririx.dapei.bean.dto.HomeRecommendProductDTO

class HomeRecommendItemVO(val type:Int):MultiItemEntity{
    constructor(type: Int,homeRecommendCategoryDTO: HomeRecommendCategoryDTO):this(type){
        this.homeRecommendCategoryDTO = homeRecommendCategoryDTO
    }

    constructor(type: Int,homeRecommendProductDTO: HomeRecommendProductDTO):this(type){
        this.homeRecommendProductDTO = homeRecommendProductDTO
    }

    var homeRecommendCategoryDTO: HomeRecommendCategoryDTO? = null
    var homeRecommendProductDTO: HomeRecommendProductDTO? = null

    /**
     * The adapter reads this value to pick the view, so it must match the type the item was built
     * for.
     */
    override fun getItemType(): Int = type
}
