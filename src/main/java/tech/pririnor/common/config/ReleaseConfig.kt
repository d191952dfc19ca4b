package tech.pririnor.common.config

/**
 * 发布环境配置
 */
object ReleaseConfig {
    /**
     * 是否为发布版本
     */
    const val isRelease = true
    /**
     * 是否需要log日志
     */
    const val isLog = false
}
