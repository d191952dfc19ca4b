/*
 * Category entry whose JSON keys category_id and discover_image Gson maps onto id and image.
 */
package com.priririx.dapei.bean.dto

import com.google.gson.annotations.SerializedName

data class FindDTO(
    @SerializedName("category_id")
    val id: String?,
    val level: String?,
    val name: String?,
    @SerializedName("discover_image")
    val image: String?
)
