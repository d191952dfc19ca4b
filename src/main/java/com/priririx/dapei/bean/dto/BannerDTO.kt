/*
 * Holds one banner's id, image and URL, read from ad_-prefixed JSON keys.
 */
package com.priririx.dapei.bean.dto

import com.google.gson.annotations.SerializedName

data class BannerDTO(
        @SerializedName("ad_id")
        val id: Int,
        @SerializedName("ad_image")
        val image: String,
        @SerializedName("ad_url")
        val url: String) {


}
