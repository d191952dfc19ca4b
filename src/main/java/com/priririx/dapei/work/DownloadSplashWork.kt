package com.priririx.dapei.work

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.priririx.dapei.tool.SplashAdTools
import tech.pririnor.common.util.HttpUtils
import tech.pririnor.common.util.LogUtils
import java.util.concurrent.CountDownLatch

/**
 * Downloads each splash ad URL and saves it under the id at the same index, blocking until every
 * download has emitted or failed.
 */
class DownloadSplashWork(context: Context, workerParams: WorkerParameters) :
    Worker(context, workerParams) {

    companion object {
        const val INPUT_DATA_URL = "url"
        const val INPUT_DATA_ID = "id"
    }

    override fun doWork(): Result {
        LogUtils.logd("DownloadSplash start")
        // A missing array counts as success, so the work is not retried.
        val urls = inputData.getStringArray(INPUT_DATA_URL) ?: return Result.success()
        val ids = inputData.getStringArray(INPUT_DATA_ID) ?: return Result.success()
        if (urls.isEmpty()) return Result.success()
        // Sized to the URL count; each download counts down once, after its bytes are saved or
        // when it fails.
        val countDownLatch = CountDownLatch(urls.size)
        for (i in urls.indices) {
            val url = urls[i]
            // ids must be index-aligned with urls.
            val id = ids[i]
            HttpUtils.download(url)
                .doOnNext {
                    SplashAdTools.saveAd(applicationContext, it.byteStream(), id)
                }
                .subscribe({
                    countDownLatch.countDown()
                }, {
                    LogUtils.loge(it.message)
                    countDownLatch.countDown()
                })
        }
        // 直到列表所有请求全部命中才退出
        countDownLatch.await()
        LogUtils.logd("DownloadSplash finish")
        return Result.success()
    }
}
