/*
 * Describes a home tab; the JSON key category_id fills categoryId.
 */
package com.priririx.dapei.bean.dto

import com.google.gson.annotations.SerializedName

data class HomeTabDTO(
    val id: Int,
    val type: Int,
    val name: String,
    @SerializedName("category_id") val categoryId: String
)
