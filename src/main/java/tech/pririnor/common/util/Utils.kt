package tech.pririnor.common.util

import android.app.Application

/**
 * Holds the application for helpers that need a context; BaseApplication calls init in onCreate.
 */
object Utils {

    private var application: Application? = null

    /**
     * Reading before init throws IllegalStateException.
     */
    val app: Application
        @JvmName("app") get() = application ?: throw IllegalStateException("Utils.init(application) must be called first")

    fun init(app: Application) {
        application = app
    }

    fun getApp(): Application = app
}
