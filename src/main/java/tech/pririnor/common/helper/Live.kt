package tech.pririnor.common.helper

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableTransformer
import io.reactivex.rxjava3.disposables.Disposable

/**
 * 绑定生命周期
 */
object Live {

    /**
     * Disposes the subscription when the owner reaches ON_DESTROY, so no value reaches a destroyed
     * screen; subscribing after the owner is destroyed disposes at once.
     * Usage: `observable.compose(Live.bindLifecycle(owner))`.
     */
    fun <T> bindLifecycle(owner: LifecycleOwner): ObservableTransformer<T, T> {
        return ObservableTransformer { upstream ->
            // Deferred, so each subscriber gets its own binder.
            Observable.defer {
                var binder: LifecycleBinder? = null
                upstream
                    .doOnSubscribe { disposable ->
                        binder = LifecycleBinder(owner.lifecycle, disposable).also { it.bind() }
                    }
                    .doFinally { binder?.unbind() }
            }
        }
    }

    /**
     * Lifecycle observers may only be added and removed on the main thread.
     */
    private fun runOnMain(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) block() else Handler(Looper.getMainLooper()).post(block)
    }

    private class LifecycleBinder(
        private val lifecycle: Lifecycle,
        private val disposable: Disposable
    ) : LifecycleEventObserver {

        fun bind() = runOnMain {
            if (lifecycle.currentState == Lifecycle.State.DESTROYED) {
                disposable.dispose()
            } else if (!disposable.isDisposed) {
                lifecycle.addObserver(this)
            }
        }

        fun unbind() = runOnMain { lifecycle.removeObserver(this) }

        override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
            if (event == Lifecycle.Event.ON_DESTROY) {
                disposable.dispose()
                lifecycle.removeObserver(this)
            }
        }
    }
}
