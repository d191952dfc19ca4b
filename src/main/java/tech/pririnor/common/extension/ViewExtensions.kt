package tech.pririnor.common.extension

import android.view.View

/**
 * 显示
 */
fun View.show() {
    visibility = View.VISIBLE
}

/**
 * 隐藏，仍占位
 */
fun View.hide() {
    visibility = View.INVISIBLE
}

/**
 * 隐藏，不占位
 */
fun View.gone() {
    visibility = View.GONE
}
