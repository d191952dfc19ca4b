/*
 * Gson-mapped version-check reply: a code and message, plus optional Android version details and a
 * download link.
 */
package tech.pririnor.common.bean

import com.google.gson.annotations.SerializedName

data class CheckVersionBean(
    val code: Int = 0,
    val message: String = "",
    val data: DataBean? = null
) {

    data class DataBean(
        @SerializedName("version_android")
        val android: VersionBean?,
        @SerializedName("down_url_android")
        val download: String?
    )

    data class VersionBean(
        val versionCode: Int?,
        val versionName: String?,
        @SerializedName("is_force")
        val isForce: String?,
        val content: List<String>?
    )

}
