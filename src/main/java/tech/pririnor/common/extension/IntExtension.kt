/*
 * Only exactly 1 maps to true; null, 0, 2 and -1 all give false.
 */
package tech.pririnor.common.extension

fun Int?.toBoolean(): Boolean {
    return when (this) {
        null -> {
            false
        }
        1 -> {
            true
        }
        else -> {
            false
        }
    }
}
