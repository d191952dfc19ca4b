/*
 * Shows a short toast with the given message on this Context.
 */
package tech.pririnor.common.extension

import android.content.Context
import android.widget.Toast

fun Context.toast(message: String){
    Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
}
