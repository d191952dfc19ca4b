/*
 * Convert between dp and px with the system display density, not any particular Context's. Values
 * converted to px are truncated: 10 at density 2.75 gives 27.5, returned as 27.
 */
package tech.pririnor.common.extension

import android.content.res.Resources

/**
 * dp和px互转
 */
fun Int.toDp(): Float {
    val density = Resources.getSystem().displayMetrics.density
    return this / density
}

fun Int.toPx(): Int {
    val density = Resources.getSystem().displayMetrics.density
    return (this * density).toInt()
}

fun Float.toDp(): Float {
    val density = Resources.getSystem().displayMetrics.density
    return this / density
}

fun Float.toPx(): Int {
    val density = Resources.getSystem().displayMetrics.density
    return (this * density).toInt()
}
