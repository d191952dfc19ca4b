/*
 * Wraps the default EventBus so register and unregister check state first, turning duplicate calls
 * into no-ops. Added as a LifecycleObserver, it registers the owner on ON_CREATE and unregisters
 * it on ON_DESTROY, so that owner needs @Subscribe methods.
 */
package tech.pririnor.common.util

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.OnLifecycleEvent
import org.greenrobot.eventbus.EventBus

object EventBusUtils : LifecycleObserver {
    fun register(subscriber: Any) {
        if (EventBus.getDefault().isRegistered(subscriber)) {
            return
        }
        EventBus.getDefault().register(subscriber)
    }

    fun unregister(subscriber: Any) {
        if (!EventBus.getDefault().isRegistered(subscriber)) {
            return
        }
        EventBus.getDefault().unregister(subscriber)
    }

    fun post(event: Any) {
        EventBus.getDefault().post(event)
    }

    /**
     * Sticky events stay cached by type and reach later subscribers until removeStickyEvent drops
     * them.
     */
    fun postSticky(event: Any) {
        EventBus.getDefault().postSticky(event)
    }

    fun removeStickyEvent(event: Any) {
        EventBus.getDefault().removeStickyEvent(event)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    fun onCreate(source: LifecycleOwner) {
        register(source)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy(source: LifecycleOwner) {
        unregister(source)
    }
}
