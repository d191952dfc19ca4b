package com.priririx.dapei.bean.dto

/**
 * 经纬度坐标点
 */
data class PointBean(
    var latitude: Double,
    var longitude: Double
)
