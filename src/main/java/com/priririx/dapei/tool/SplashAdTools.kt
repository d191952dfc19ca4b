/*
 * Caches splash ad files in a private app directory, one file per ad, named by the ad id. saveAd
 * copies a stream into that file and getAd resolves it. clearAd gets the stored names through
 * getCacheAdIdList and deletes every file whose name matches no id in the current configs.
 */
package com.priririx.dapei.tool

import android.content.Context
import com.priririx.dapei.bean.dto.SplashAdDto
import tech.pririnor.common.util.LogUtils
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream

object SplashAdTools {

    private const val DIR_NAME = "splashAdCache"

    private var nameArray: Array<String>? = null


    /**
     * Returns the remembered listing only when it is non-empty; otherwise it lists the directory
     * again, which gives null if the listing fails. Neither saveAd nor deleteAdCache updates this
     * stored list.
     */
    fun getCacheAdIdList(context: Context): Array<String>? {
        nameArray?.let {
            if (it.isNotEmpty()) {
                return@getCacheAdIdList it
            }
        }

        val dir = getDir(context)

        val list = dir?.list()
        nameArray = list
        return list
    }

    fun getAd(context: Context, name: String): File {
        val dir = getDir(context)
        return File(dir, name)
    }

    private fun getDir(context: Context) =
            context.getDir(DIR_NAME, Context.MODE_PRIVATE)

    fun saveAd(
            context: Context,
            inputStream: InputStream,
            id: String
    ) {
        val dir = getDir(context)
        val file = File(dir, id)
        val outputStream = FileOutputStream(file)
        inputStream.copyTo(outputStream)
        LogUtils.logd("save ad ")
    }

    fun clearAd(context: Context, configs: List<SplashAdDto>) {
        val nameArray = SplashAdTools.getCacheAdIdList(context)

        if (nameArray.isNullOrEmpty()) {
            LogUtils.logi("没有需要清理的 开屏页 缓存")
            return
        }

        // For example, stored names a and b with config ids b and c delete only a.
        val currentIdSet = configs.map { it.id }.toHashSet()

        nameArray
                .asSequence()
                .filter { !currentIdSet.contains(it) }
                .forEach { deleteAdCache(context, it) }
    }


    private fun deleteAdCache(context: Context, id: String) {
        val ad = getAd(context, id)
        if (!ad.exists()) {
            return
        }
        ad.delete()
    }
}
