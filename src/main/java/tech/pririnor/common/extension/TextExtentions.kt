package tech.pririnor.common.extension

import android.graphics.Paint
import android.widget.TextView

/**
 * 中划线
 */
fun TextView.setThru() {
    // Assignment makes strike-through the only paint flag and clears any others.
    paintFlags = Paint.STRIKE_THRU_TEXT_FLAG
}
