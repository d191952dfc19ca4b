/*
 * Run a block only when the Boolean matches, then return the same value so calls can be chained.
 */
package tech.pririnor.common.extension

inline fun Boolean.ifTrue(block: () -> Unit): Boolean {
    if (this) block()
    return this
}

inline fun Boolean.ifFalse(block: () -> Unit): Boolean {
    if (!this) block()
    return this
}
