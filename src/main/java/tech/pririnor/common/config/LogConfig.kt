/*
 * Global switches for logging and printing, both off initially and writable at runtime.
 */
package tech.pririnor.common.config

/**
 * 日志配置
 */
object LogConfig {
    var isLog = false
    var isPrint = false
}
