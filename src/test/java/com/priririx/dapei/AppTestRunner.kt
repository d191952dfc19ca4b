package com.priririx.dapei

import android.app.Activity
import android.app.Application
import android.content.ContentProvider
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Looper
import android.provider.Settings
import androidx.arch.core.internal.SafeIterableMap
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.startup.AppInitializer
import androidx.test.platform.app.InstrumentationRegistry
import androidx.work.impl.WorkManagerImpl
import com.priririx.dapei.common.CartModelNew
import com.priririx.dapei.common.DefaultAddressService
import com.priririx.dapei.common.UserModel
import com.priririx.dapei.tool.SplashAdTools
import android.view.View
import com.bumptech.glide.Glide
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import java.util.concurrent.atomic.AtomicInteger
import java.lang.reflect.Method
import java.time.Duration
import org.junit.runners.model.FrameworkMethod
import org.robolectric.DefaultTestLifecycle
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.TestLifecycle
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowApplication
import org.robolectric.internal.bytecode.InstrumentationConfiguration
import io.reactivex.rxjava3.plugins.RxJavaPlugins
import stubs.server.StubServer

/**
 * Runs the app under Robolectric against the backend replacement (stubs/server), started once on a
 * free loopback port; ApiAddress reads its host from "dapei.host". The server's classes are shared
 * with the sandbox, so a test reads the same state (StubServer.lastSmsCode) that the app changes.
 */
class AppTestRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {

    override fun createClassLoaderConfig(method: FrameworkMethod?): InstrumentationConfiguration =
        InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
            .doNotAcquirePackage("stubs.server").build()

    override fun getTestLifecycleClass(): Class<out TestLifecycle> = AppTestLifecycle::class.java

    companion object {
        val server: StubServer by lazy {
            StubServer.start(0).also { System.setProperty("dapei.host", "http://127.0.0.1:${it.port}") }
        }
    }

    init {
        server
    }
}

/**
 * The app's objects (UserModel, CartModelNew, DefaultAddressService, SplashAdTools' list of stored ads)
 * outlive a test in one JVM, and so do the screens a test built. Each test starts logged out on a
 * device with an ANDROID_ID, as a phone has; after it, the screens it left open are destroyed and the
 * observers they left for good on the token (CartPresenter's observeForever) removed, so they don't
 * answer the next test's changes; the main looper runs what is posted, as a LiveData post dropped with
 * the looper's queue would hold back its later posts; one that a late network answer made after that
 * is taken back before the next test.
 */
class AppTestLifecycle : DefaultTestLifecycle() {
    private val alive = mutableListOf<Activity>()
    private val pending = LiveData::class.java.getDeclaredField("mPendingData").apply { isAccessible = true }
    private val notSet = LiveData::class.java.getDeclaredField("NOT_SET").apply { isAccessible = true }.get(null)
    private val splashAdNames = SplashAdTools::class.java.getDeclaredField("nameArray").apply { isAccessible = true }

    override fun prepareTest(test: Any) {
        super.prepareTest(test)
        val app = RuntimeEnvironment.getApplication()
        app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, state: Bundle?) { alive += activity }
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, state: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
        listOf(UserModel.tokenLiveData, CartModelNew.cartDataUpdateLiveData, DefaultAddressService.defaultAddressLiveData)
            .forEach { pending.set(it, notSet) }
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "5e1f0a2b3c4d6e70")
        startProviders(app)
        UserModel.clearToken(app)
        UserModel.vipExpireTime = null
        CartModelNew.removeAll()
        DefaultAddressService.defaultAddressLiveData.value = null
        splashAdNames.set(SplashAdTools, null)
        crashes.clear()
        RxJavaPlugins.setErrorHandler { crashes += it; (it as java.lang.Throwable).printStackTrace() }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * What Android does in a new process before the first screen: the process is named after the
     * package and the manifest's providers are created (androidx.startup's starts WorkManager).
     * androidx.startup and WorkManager keep their instance statically, so the last test's go first.
     */
    private fun startProviders(app: Application) {
        listOf(AppInitializer::class.java to "sInstance", WorkManagerImpl::class.java to "sDefaultInstance",
            WorkManagerImpl::class.java to "sDelegatedInstance")
            .forEach { (kind, name) -> kind.getDeclaredField(name).apply { isAccessible = true }.set(null, null) }
        app.applicationInfo.processName = app.packageName
        ShadowApplication.setProcessName(app.packageName)
        app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers?.forEach {
            @Suppress("UNCHECKED_CAST")
            Robolectric.setupContentProvider(Class.forName(it.name) as Class<ContentProvider>, it.authority)
        }
    }

    override fun afterTest(method: Method) {
        val instrumentation = InstrumentationRegistry.getInstrumentation()
        alive.reversed().filter { !it.isDestroyed }.forEach { runCatching { instrumentation.callActivityOnDestroy(it) } }
        alive.clear()
        runCatching { shadowOf(Looper.getMainLooper()).idle() }
        val field = LiveData::class.java.getDeclaredField("mObservers").apply { isAccessible = true }
        @Suppress("UNCHECKED_CAST")
        val left = field.get(UserModel.tokenLiveData) as SafeIterableMap<Observer<in String>, *>
        left.map { it.key }.forEach { UserModel.tokenLiveData.removeObserver(it) }
        StubServer.failing()
        super.afterTest(method)
    }
}

/** Errors that reached RxJava's global handler in this test (no subscriber took them): each would end the app on a phone. */
val crashes: MutableList<Throwable> = java.util.Collections.synchronizedList(mutableListOf())

/**
 * Runs the main looper, moving its clock on 50 ms a turn, until [done] holds (network answers
 * arrive on other threads).
 */
fun waitFor(timeoutMs: Long = 10_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        if (done()) return
        if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting")
        Thread.sleep(20)
    }
}

/** Runs the main looper [ms] on, and lets as much wall-clock time pass: the click debounce reads the wall clock. */
fun idle(ms: Long) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    Thread.sleep(ms)
}

/** How many observers the cart's LiveData has. */
fun cartObservers(): Int =
    (LiveData::class.java.getDeclaredField("mObservers").apply { isAccessible = true }
        .get(CartModelNew.cartDataUpdateLiveData) as SafeIterableMap<*, *>).size()

/** The refresh layout's state: None once it has sprung back. */
fun View.refreshState(): String =
    SmartRefreshLayout::class.java.getDeclaredField("mState").apply { isAccessible = true }.get(this).toString()

/** Runs [act], then waits until the RxJava tasks it scheduled have run to their end. */
fun andItsRxTasks(act: () -> Unit) {
    val running = AtomicInteger()
    RxJavaPlugins.setScheduleHandler { task ->
        running.incrementAndGet()
        Runnable { try { task.run() } finally { running.decrementAndGet() } }
    }
    try { act() } finally { RxJavaPlugins.setScheduleHandler(null) }
    waitFor(20_000) { running.get() == 0 }
}

/** Empties Glide's caches, so that images are fetched again. */
fun forgetImages() {
    Glide.get(app).clearMemory()
    Thread { Glide.get(app).clearDiskCache() }.apply { start(); join() }
}

/** Logs [phone] in through the app's own login calls (SMS code read off the server), as LoginPresenter does. */
fun logIn(phone: String): String {
    val model = com.priririx.dapei.activity.login.LoginModel()
    model.sendSms(phone).blockingFirst()
    val token = model.login(phone, StubServer.lastSmsCode(phone)).blockingFirst().first
    com.priririx.dapei.common.UserModel.saveToken(org.robolectric.RuntimeEnvironment.getApplication(), token)
    return token
}
