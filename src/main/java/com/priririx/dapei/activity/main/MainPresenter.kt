/*
 * Shows a cached splash ad at startup and keeps the ad config and images up to date for later
 * launches. On create, splashInit reads the config list saved in the "splashAd" preferences file,
 * picks a cached ad whose time window includes now, and shows it with a per-second countdown.
 * fetchSplashConfig then saves the model's fresh list to the same preferences file and queues a
 * WorkManager download for uncached images. EventBus subscriptions, active between onCreate and
 * onDestroy, switch tabs or hide overlay layers.
 */
package com.priririx.dapei.activity.main

import android.Manifest
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ViewModelProviders
import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.priririx.dapei.bean.dto.SplashAdDto
import com.priririx.dapei.event.BrowseMoreProductsEvent
import com.priririx.dapei.event.HideHomeLauncherBg
import com.priririx.dapei.event.HideHomeLocationBg
import com.priririx.dapei.tool.SplashAdTools
import com.priririx.dapei.work.DownloadSplashWork
import com.google.gson.reflect.TypeToken
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.schedulers.Schedulers
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import tech.pririnor.common.base.BasePresenter
import tech.pririnor.common.extension.edit
import tech.pririnor.common.extension.launchWithLifecycle
import tech.pririnor.common.extension.toBoolean
import tech.pririnor.common.helper.Live
import tech.pririnor.common.util.EventBusUtils
import tech.pririnor.common.util.GsonUtils
import tech.pririnor.common.util.LogUtils

class MainPresenter(
    private var view: MainContract.View
) : BasePresenter() {

    /**
     * The model comes from the activity's ViewModelProviders scope, so it is tied to view.activity
     * rather than to this presenter.
     */
    private val model = ViewModelProviders.of(view.activity).get(MainModel::class.java)

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    fun onCreate() {
        // Registration is paired with unregister in onDestroy, so the @Subscribe handlers receive
        // events only between those two lifecycle callbacks.
        EventBusUtils.register(this)
        splashInit()
        fetchSplashConfig()
    }

    /**
     * 闪屏广告数据初始化
     */
    private fun splashInit() {
        GlobalScope.launchWithLifecycle(view.lifecycleOwner) launch@{
            // Each early return stops the splash: no saved config, no eligible cached ad, or a
            // missing image file. In each case the splash is never shown by this path.
            val list = loadAdConfig() ?: return@launch
            LogUtils.logi("get config list: ${GsonUtils.toJson(list)}")
            val dto = selectShowSplash(list) ?: return@launch
            LogUtils.logi("get config: ${GsonUtils.toJson(dto)}")
            // The id is recorded before the file check, so it is stored even when the image file
            // turns out to be missing.
            setLastSplashId(dto.id)
            val file = getSplashAdFile(dto.id) ?: return@launch
            LogUtils.logi("get file by id : ${dto.id}")
            withContext(Dispatchers.Main) {
                view.showSplash()
                view.loadSplash(file)
                LogUtils.logi("splashInit show file")
                view.hideLauncher()
                if (dto.showSkip.toBoolean()) {
                    // skipTime is divided by 1000 to get seconds, e.g. 5000 gives "5 跳过".
                    view.setSkipText("${dto.skipTime / 1000} 跳过")
                }
            }
            // For 5 seconds countDown reports 4, 3, 2, 1, 0 at one-second intervals, and the
            // splash is hidden at 0. If time is 0 or less, countDown returns at once and this path
            // never hides the splash.
            val time = (dto.skipTime / 1000).toInt()
            countDown(time) { second: Int ->
                if (dto.showSkip.toBoolean())
                    view.setSkipText("$second 跳过")
                if (second <= 0) {
                    view.hideSplash()
                }
            }

        }

    }

    private fun fetchSplashConfig() {
        // Items are switched to the io scheduler after the lifecycle binding, so saving, queuing
        // downloads and SplashAdTools.clearAd run there.
        model.splashConfig
            .observeOn(AndroidSchedulers.mainThread())
            .compose(Live.bindLifecycle(view.lifecycleOwner))
            .observeOn(Schedulers.io())
            .doOnNext { list -> saveAdConfig(list) }
            .doOnNext { list -> downloadSplashPicture(list) }
            .subscribe { list -> SplashAdTools.clearAd(view.context, list) }
    }

    /**
     * Recursion goes one level per second. Example: time=3 waits, reports 2, waits, reports 1,
     * waits, reports 0, then stops.
     */
    private suspend fun countDown(time: Int, listener: (second: Int) -> Unit) {
        if (time <= 0) return
        // 延迟时间为 1 秒
        val delayDuration = 1 * 1000L
        // 剩余时间 -1, 在满足不为 0 的情况下, 继续倒数
        var nextTime = time - 1
        delay(delayDuration)
        withContext(Dispatchers.Main){
            listener(nextTime)
        }
        if (nextTime <= 0) return
        countDown(nextTime, listener)
    }

    private fun downloadSplashPicture(configs: List<SplashAdDto>) {
        val cachedIds = SplashAdTools.getCacheAdIdList(view.context)
        // A null cache list becomes an empty set, so every config counts as uncached.
        val set = cachedIds?.toHashSet() ?: emptySet()

        val list = configs
            .filter { !set.contains(it.id) }
            .sortedBy { it.id }
        if (list.isEmpty()) {
            LogUtils.logi("${configs.size} 个广告图都已缓存, 不需要重新下载")
            return
        }
        val urlArray = list
            .map { it.image }
            .toTypedArray()
        val ids = list
            .map { it.id }
            .toTypedArray()
        val data = Data.Builder()
            .putStringArray(DownloadSplashWork.INPUT_DATA_URL, urlArray)
            .putStringArray(DownloadSplashWork.INPUT_DATA_ID, ids)
            .build()
        val request = OneTimeWorkRequest.Builder(DownloadSplashWork::class.java)
            .setInputData(data)
            .build()
        WorkManager.getInstance(view.context)
            .enqueue(request)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy() {
        EventBusUtils.unregister(this)
    }

    private fun requestPermissions() {
        val hasStoragePermission = ContextCompat.checkSelfPermission(
            view.activity,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
        // Only the write permission is checked. If it is granted, nothing is requested.
        if (hasStoragePermission == PackageManager.PERMISSION_GRANTED) {
            return
        }

        // 没写文件的权限，去申请读写文件的权限，系统会弹出权限许可对话框
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return
        // The request uses request code 0 and runs only on API level M or higher.
        view.activity.requestPermissions(
            arrayOf(
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.INTERNET
            ),
            0
        )
    }

    /**
     * 接收 点击 '浏览更多宝贝' 事件
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onGetBrowsMoreProductsEvent(event: BrowseMoreProductsEvent) {
        // Selecting the HOME tab is how the presenter handles this event.
        view.currentTab = MainContract.View.Tab.HOME
    }

    /**
     * 隐藏闪屏
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onGetHomeDataLoadedEvent(event: HideHomeLauncherBg) {
        view.hideLauncher()
    }

    /**
     *  隐藏定位蒙层
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onGetHomeLocationBgEvent(event: HideHomeLocationBg) {
        view.hideLocationBg()
    }

    /**
     * The preferences handle is opened lazily on the first getSp call and then reused. The config
     * key and the last-shown id key are both in this file.
     */
    private var sp: SharedPreferences? = null
    private fun getSp(): SharedPreferences {
        if (sp != null) return sp!!

        val fileName = "splashAd"
        sp = view.activity.getSharedPreferences(fileName, Context.MODE_PRIVATE)
        return sp!!
    }

    private fun loadAdConfig(): List<SplashAdDto>? {
        val key = "keySplashAdConfig"
        val str = getSp().getString(key, "")
        // A missing or blank value yields null, which makes splashInit stop early.
        if (str.isNullOrBlank()) return null

        val type = object : TypeToken<List<SplashAdDto>>() {}
        return GsonUtils.format(str, type)
    }

    private fun saveAdConfig(configs: List<SplashAdDto>) {
        val key = "keySplashAdConfig"
        val str = GsonUtils.toJson(configs)
        getSp().edit { it.putString(key, str) }
    }

    /**
     * An ad qualifies only if startTime < now < endTime and its id is in the cached id list. Among
     * qualifying ads, the smallest id by string order is chosen, so "10" wins over "9".
     */
    private fun selectShowSplash(list: List<SplashAdDto>): SplashAdDto? {
        if (list.isEmpty()) return null

        val caches = SplashAdTools.getCacheAdIdList(view.context)
        LogUtils.logi("get caches: ${GsonUtils.toJson(caches)}")
        if (caches.isNullOrEmpty()) return null

        val set = caches.toHashSet()
        val current = System.currentTimeMillis()
        val result = list.asSequence()
            .filter { it.startTime < current && it.endTime > current }
            .filter { set.contains(it.id) }
            .sortedBy { it.id }
            .toList()
        if (result.isEmpty())
            return null

        return result.first()
    }

    private fun getSplashAdFile(id: String): File? {
        val file = SplashAdTools.getAd(view.context, id)
        // Returns null when SplashAdTools has no file on disk for this id.
        if (!file.exists()) return null
        return file
    }

    private fun setLastSplashId(id: String) {
        // The id is written under this key in the same "splashAd" preferences file.
        val key = "keyLastShowSplashAdId"
        getSp().edit {
            it.putString(key, id)
        }
    }

}
