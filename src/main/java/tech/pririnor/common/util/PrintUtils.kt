/*
 * Prints to standard output only while LogConfig.isPrint is true; the tagged overload formats the
 * line as "tag: message".
 */
package tech.pririnor.common.util

import tech.pririnor.common.config.LogConfig

/**
 * 打印工具
 */
object PrintUtils {
    fun println(message: Any?) {
        if (!LogConfig.isPrint) {
            return
        }
        System.out.println(message)
    }

    fun println(tag: String, message: Any?) {
        if (!LogConfig.isPrint) {
            return
        }
        System.out.println("$tag: $message")
    }
}
