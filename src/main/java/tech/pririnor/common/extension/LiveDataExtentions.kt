/*
 * Lambda-based wrappers for LiveData observation bound to a lifecycle, so callers pass a plain
 * function instead of building an Observer.
 */
package tech.pririnor.common.extension

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer

/**
 * 观察LiveData
 */
fun <T> LiveData<T>.observe(lifecycleOwner: LifecycleOwner, observer: (it: T) -> Unit) {
    // The lambda acts as a LifecycleOwner returning the owner's lifecycle, which calls LiveData's
    // own observe.
    this.observe({ lifecycleOwner.lifecycle }, Observer { observer(it) })
}

/**
 * 观察LiveData
 */
@Deprecated(message = "已弃用", replaceWith = ReplaceWith("lifecycleOwner: LifecycleOwner, observer: (it: T?) -> Unit)"))
fun <T> LiveData<T>.observe(lifecycle: Lifecycle, observer: (it: T) -> Unit) {
    // Works the same way, but with a Lifecycle object passed in directly instead of its owner.
    this.observe({ lifecycle }, Observer { observer(it) })
}

/**
 * 观察LiveData，值可能为空
 */
@JvmName("observeLiveData")
fun <T> observe(liveData: LiveData<T>, lifecycleOwner: LifecycleOwner, observer: (it: T?) -> Unit) {
    // The callback is typed T? because LiveData may deliver null values.
    liveData.observe(lifecycleOwner, Observer { observer(it) })
}
