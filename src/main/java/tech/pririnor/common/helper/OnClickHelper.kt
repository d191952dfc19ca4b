package tech.pririnor.common.helper

import android.view.View
import java.util.WeakHashMap

object OnClickHelper {

    /**
     * Last click time per view, held weakly so a closed screen's views can be collected.
     */
    val cache = WeakHashMap<View, Long>()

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
