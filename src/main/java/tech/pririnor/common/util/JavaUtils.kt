/*
 * Reads Thread.currentThread().stackTrace and picks one frame by the fixed index in Level,
 * returning that frame's class, method or line number; larger Level values reach further up the
 * call chain, so what comes back depends on how many frames lie between the caller and this
 * object.
 */
package tech.pririnor.common.util

/**
 * 获取调用信息
 */
object JavaUtils {

    /**
     * 获取 方法名
     */
    fun getMethodName(): String {
        return Thread.currentThread().stackTrace[Level.PARENT00.value].methodName
    }

    fun getCallerMethodName(): String {
        return Thread.currentThread().stackTrace[Level.PARENT0.value].methodName
    }


    /**
     * 获取 调用者的调用者 信息
     */
    fun getCallerCallerMethodName(): String {
        return Thread.currentThread().stackTrace[Level.PARENT1.value].methodName
    }

    fun getCallerCallerClassName(): String {
        return Thread.currentThread().stackTrace[Level.PARENT1.value].className
    }

    fun getCallerCallerLineNumber(): Int {
        return Thread.currentThread().stackTrace[Level.PARENT1.value].lineNumber
    }

    /**
     * If the stack is shallower than level.value the lookup throws and an empty string is returned
     * instead; getLineNumber has no such guard and lets the exception escape.
     */
    fun getClassName(level: Level): String {
        return try {
            Thread.currentThread().stackTrace[level.value].className
        } catch (e: Exception) {
            ""
        }
    }

    fun getMethodName(level: Level): String {
        return try {
            Thread.currentThread().stackTrace[level.value].methodName
        } catch (e: Exception) {
            ""
        }
    }

    fun getLineNumber(level: Level): Int {
        return Thread.currentThread().stackTrace[level.value].lineNumber
    }

    /**
     * Each value is a plain index into the stack trace array, counted from its top.
     */
    enum class Level(val value: Int) {
        PARENT00(3), PARENT0(4), PARENT1(5), PARENT2(6)
    }
}
