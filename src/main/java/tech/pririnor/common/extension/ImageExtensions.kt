/*
 * ImageView shortcuts that forward each overload to the matching ImageUtils.load call with this
 * view as the target. Each overload takes a URL, resource id or File, and some add a placeholder,
 * priority, corner radius or a Drawable callback. Handling of null URLs is left to ImageUtils.
 */
package tech.pririnor.common.extension

import android.graphics.drawable.Drawable
import android.widget.ImageView

import com.bumptech.glide.Priority

import java.io.File

import tech.pririnor.common.util.ImageUtils

fun ImageView.load(imgUrl: String?) {
    ImageUtils.load(imgUrl, this)
}

fun ImageView.load(id: Int) {
    ImageUtils.load(id, this)
}

fun ImageView.load(imgUrl: String?, placeholder: Int) {
    ImageUtils.load(imgUrl, this, placeholder)
}

fun ImageView.load(imgUrl: String?, priority: Priority) {
    ImageUtils.load(imgUrl, this, priority)
}

fun ImageView.load(imgUrl: String?, corners: Float) {
    ImageUtils.load(imgUrl, this, corners)
}

fun ImageView.load(imgUrl: String?, listener: (Drawable) -> Unit){
    ImageUtils.load(imgUrl, this, listener)
}

fun ImageView.load(file: File){
    ImageUtils.load(file, this)
}
