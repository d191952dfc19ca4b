/*
 * A Timber tree that writes only ERROR messages, as "tag : message", to an SLF4J logger; the
 * throwable is dropped.
 */
package tech.pririnor.common.log

import android.util.Log

import org.slf4j.LoggerFactory

import timber.log.Timber

class FileLoggingTree : Timber.DebugTree() {
    override fun log(
        priority: Int,
        tag: String?,
        message: String,
        t: Throwable?
    ) {
        when (priority) {
            Log.ERROR -> logger.error("$tag : $message")
            else -> return
        }
    }

    companion object {
        /**
         * The logger is created on first use.
         */
        val logger by lazy {
            LoggerFactory.getLogger(FileLoggingTree::class.java)
        }
    }
}
