/*
 * Click throttling for View: each accepted click's time is stored in OnClickHelper.cache, which
 * OnClickHelper.onClick also uses, and later clicks on the same view within the interval are
 * dropped.
 */
package tech.pririnor.common.extension

import android.view.View
import tech.pririnor.common.helper.OnClickHelper

/**
 * 防抖动点击
 */
fun View.setOnClickListener(interval: Long, onClick: (View) -> Unit) {
    setOnClickListener {
        val lastTime = OnClickHelper.cache[this] ?: 0L
        val currentTime = System.currentTimeMillis()

        // With interval 1000, a click 400 ms after the last accepted one is dropped and the stored
        // time stays as it was.
        if ((currentTime - lastTime) < interval) {
            return@setOnClickListener
        }

        OnClickHelper.cache.put(this, currentTime)

        onClick.invoke(it)
    }
}

/**
 * 防抖动点击，默认1000ms
 */
fun View.setOnClickListenerEx(time: Long = 1000L, onClick: (View) -> Unit) {
    setOnClickListener(time, onClick)
}
