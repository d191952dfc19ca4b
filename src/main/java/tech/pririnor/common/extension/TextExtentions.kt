/*
 * TextView helpers: one draws text struck through, the other wraps a TextWatcher so that only the
 * text after each change reaches a lambda.
 */
package tech.pririnor.common.extension

import android.graphics.Paint
import android.text.Editable
import android.text.TextWatcher
import android.widget.TextView

/**
 * 中划线
 */
fun TextView.setThru() {
    // Assignment sets the flags to strike-through alone, so any paint flags set before are
    // cleared.
    paintFlags = Paint.STRIKE_THRU_TEXT_FLAG
}

/**
 * 文字改变后回调
 */
fun TextView.afterTextChanged(listener: (String) -> Unit) = addTextChangedListener(object : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    override fun afterTextChanged(s: Editable?) {
        // A null Editable is passed on as an empty string.
        listener(s?.toString() ?: "")
    }
})
