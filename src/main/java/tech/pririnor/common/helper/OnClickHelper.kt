package tech.pririnor.common.helper

import android.util.LruCache
import android.view.View

object OnClickHelper {

    /**
     * Last click time per view. Only 16 views are kept, so an evicted view's next click passes.
     */
    val cache = LruCache<View, Long>(16)

    /**
     * 防抖动点击
     */
    fun onClick(view: View, time: Long, onClick: () -> Unit) {
        view.setOnClickListener {
            val lastTime = cache[view] ?: 0L
            val currentTime = System.currentTimeMillis()

            if ((currentTime - lastTime) < time) {
                return@setOnClickListener
            }

            cache.put(view, currentTime)

            onClick.invoke()
        }
    }
}
