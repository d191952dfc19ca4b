package com.priririx.dapei

import android.os.Looper
import java.time.Duration
import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.internal.bytecode.InstrumentationConfiguration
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

/** Logs [phone] in through the app's own login calls (SMS code read off the server), as LoginPresenter does. */
fun logIn(phone: String): String {
    val model = com.priririx.dapei.activity.login.LoginModel()
    model.sendSms(phone).blockingFirst()
    val token = model.login(phone, StubServer.lastSmsCode(phone)).blockingFirst().first
    com.priririx.dapei.common.UserModel.saveToken(org.robolectric.RuntimeEnvironment.getApplication(), token)
    return token
}
