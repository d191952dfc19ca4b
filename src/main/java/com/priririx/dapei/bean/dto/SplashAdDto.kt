package com.priririx.dapei.bean.dto

/**
 * @description: 启动页广告Dto
 */
data class SplashAdDto(
    val id: String,
    val image: String, //广告图
    val startTime: Long,  //开始时间
    val endTime: Long,    // 结束时间
    val showSkip: Int,    // 是否显示跳过
    val skipTime: Long,    // 跳过时间
)
