package tech.pririnor.demo.bean

/**
 * 轮播图数据
 */
data class BannerData(
    val imgUrl: String
)
