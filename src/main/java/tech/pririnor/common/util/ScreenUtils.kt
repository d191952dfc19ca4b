/*
 * Reads the device screen size in pixels once from system resources and tests whether the screen
 * is tall.
 */
package tech.pririnor.common.util

import android.content.res.Resources

object ScreenUtils {

    private val resource: Resources by lazy { Resources.getSystem() }
    val screenHeight: Int by lazy { resource.displayMetrics.heightPixels }
    /**
     * Renaming the getter avoids a JVM clash with getScreenWidth() below.
     */
    @get:JvmName("screenWidthPx")
    val screenWidth: Int by lazy { resource.displayMetrics.widthPixels }
    fun getScreenWidth(): Int = screenWidth

    fun isHighScreen(): Boolean {
        // For example, 2340/1080 ≈ 2.17 gives true, while 1920/1080 ≈ 1.78 gives false.
        return screenHeight.toFloat() / screenWidth >= 2.0f
    }

}
