/*
 * A district's warehouses, each with a location point and a delivery area given as a list of
 * points, plus versionCode; every field may be null.
 */
package com.priririx.dapei.bean.dto

/**
 * 区县仓库分区信息
 */
class WarehouseAreaDTO {
    var versionCode: Long? = null
    var districtInfo: DistrictInfo? = null
    var warehouseList: List<WarehouseInfo>? = null

    /**
     * 区县信息
     */
    class DistrictInfo {
        var name: String? = null
        var code: String? = null
    }

    /**
     * 仓库信息：位置及配送范围
     */
    class WarehouseInfo {
        var name: String? = null
        var location: PointBean? = null
        var area: List<PointBean>? = null
        var id: Long? = null
    }
}
