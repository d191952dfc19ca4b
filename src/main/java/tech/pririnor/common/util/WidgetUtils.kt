/*
 * Converts between dp and px and loads colors and drawables, picking the API call by SDK level.
 * Conversion results and colors are kept in small LRU caches held by the object. The display
 * density is read from the first Context passed to a conversion and reused for every later one.
 */
package tech.pririnor.common.util

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Build
import android.util.LruCache
import android.widget.TextView

object WidgetUtils {
    private var density: Float? = null
    /**
     * Keyed by the float's string form, so 44f uses the key "44.0"; holds at most 10 entries.
     */
    private var dp2pxCache = LruCache<String, Float>(10)
    private var px2dpCache = LruCache<Int, Float>(10)
    /**
     * Holds resolved color ints by resource id, up to 30 entries.
     */
    private var colorCache = LruCache<Int, Int>(30)

    fun px2dp(context: Context, px: Int): Float {
        if (px2dpCache[px] != null) {
            return px2dpCache[px]!!
        } else {
            if (density == null) {
                density = context.resources.displayMetrics.density
            }
            // Example: with density 2.0, 88 px gives 44.0 dp.
            val result = px / density!!
            px2dpCache.put(px, result)
            return result
        }
    }

    fun dp2px(context: Context, dp: Float): Float {
        val key = dp.toString()
        if (dp2pxCache[key] != null) {
            return dp2pxCache[key]!!
        } else {
            if (density == null) {
                density = context.resources.displayMetrics.density
            }
            // Example: with density 3.0, 44 dp gives 132.0 px.
            val result = density!! * dp
            dp2pxCache.put(key, result)
            return result
        }
    }

    fun setText(text: String?, textView: TextView?) {
        // Null text or a null view is ignored instead of throwing.
        if (text == null || textView == null) return
        textView.text = text
    }

    fun getColor(context: Context, resId: Int): Int {
        if (colorCache[resId] != null) {
            return colorCache[resId]
        }
        val result: Int
        // Before API 23 the theme-less Resources call is used; from API 23 the Context call
        // resolves the color with the context's theme.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            result = context.resources.getColor(resId)
        } else {
            result = context.getColor(resId)
        }
        colorCache.put(resId, result)
        return colorCache[resId]
    }

    fun getDrawable(context: Context, resId: Int): Drawable {
        val result: Drawable
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            @Suppress("DEPRECATION")
            result = context.resources.getDrawable(resId)
        } else {
            // A null result is turned into a NullPointerException that names the resource id.
            result = context.getDrawable(resId) ?: throw NullPointerException("cannot get drawable by $resId")
        }
        return result
    }
}
