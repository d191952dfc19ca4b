/*
 * Gson target for one category's details; every field is nullable, so a key absent from the JSON
 * leaves that field null.
 */
package com.priririx.dapei.bean.dto

import com.google.gson.annotations.SerializedName

data class CategoryInfoDTO(
        @SerializedName("category_id")
        val categoryId: String?,
        @SerializedName("thumbnail_image")
        val thumbnailImage: String?,
        val image: String?,
        val level: Int?,
        @SerializedName("discover_image")
        val discoverImage: String?,
        val name: String?,
        @SerializedName("parent_id")
        val parentId: String?)
