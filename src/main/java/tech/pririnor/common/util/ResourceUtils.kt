package tech.pririnor.common.util

import java.io.File
import java.io.IOException

/**
 * 资源工具
 */
object ResourceUtils {

    /**
     * Copies a file or a whole directory from the app's assets to destFilePath. A directory is
     * copied with everything below it. Returns false when any part fails.
     */
    fun copyFileFromAssets(assetsFilePath: String, destFilePath: String): Boolean {
        val assets = Utils.getApp().assets
        return try {
            val children = assets.list(assetsFilePath)
            if (!children.isNullOrEmpty()) {
                var result = true
                for (child in children) {
                    result = copyFileFromAssets("$assetsFilePath/$child", "$destFilePath/$child") && result
                }
                result
            } else {
                FileIOUtils.writeFileFromIS(File(destFilePath), assets.open(assetsFilePath))
            }
        } catch (e: IOException) {
            e.printStackTrace()
            false
        }
    }
}
