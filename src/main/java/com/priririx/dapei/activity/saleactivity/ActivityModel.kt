/*
 * Fetches a sale activity page's content by posting its code to the activity index endpoint, and
 * describes the response shape that Gson fills.
 */
package com.priririx.dapei.activity.saleactivity

import com.priririx.dapei.bean.dto.HomeRecommendBannerDTO
import com.priririx.dapei.bean.dto.HomeRecommendProductDTO
import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken
import io.reactivex.rxjava3.core.Observable
import tech.pririnor.common.bean.ResponseBean
import tech.pririnor.common.util.HttpUtils

class ActivityModel {

    fun getData(activityCode: String): Observable<ResponseBean<ActivityDTO>> {
        // The anonymous TypeToken keeps the generic ResponseBean<ActivityDTO> type at runtime, so
        // HttpUtils can parse the nested data.
        val type = object: TypeToken<ResponseBean<ActivityDTO>>() {}
        // The request body is a JSON object whose only field, "code", holds activityCode.
        val content = JsonObject()
        content.addProperty("code", activityCode)
        return HttpUtils.post("/home/activity/index", type, content)
    }

    /**
     * SerializedName maps the snake_case JSON keys, while banner and list use their own names.
     * Every field is nullable and stays null when its key is absent.
     */
    class ActivityDTO {
        @SerializedName("background_color")
        var backgroundColor: String? = null
        @SerializedName("status_bar")
        var statusBar: Int? = null
        @SerializedName("footer_text")
        var footerText: String? = null
        @SerializedName("share_title")
        var shareTitle: String? = null
        @SerializedName("share_content")
        var shareContent: String? = null
        @SerializedName("share_url")
        var shareUrl: String? = null
        var banner: List<HomeRecommendBannerDTO>? = null
        var list: List<HomeRecommendProductDTO>? = null
    }

}
