/*
 * Gson target for a versioned list of warehouse areas. Every field is nullable and defaults to
 * null, so missing keys stay null.
 */
package com.priririx.dapei.bean.dto

import com.google.gson.annotations.SerializedName

class PhpWarehouseAreaListDTO {
    @SerializedName("version_code")
    var versionCode: Long? = null
    var list: List<PhpWarehouseAreaDTO>? = null


    class PhpWarehouseAreaDTO {
        var id: Long? = null
        var name: String? = null
        var lat: Double? = null
        var lon: Double? = null
        var area: List<PointBean>? = null
        /**
         * The snake_case property names are matched directly against the JSON keys, with no
         * SerializedName needed.
         */
        var district_info: PhpDistrictInfo? = null

    }

    class PhpDistrictInfo {
        var area_info: PhpAreaInfo? = null
    }

    class PhpAreaInfo {
        var area_code: String? = null
    }


}
