/*
 * Cancels a coroutine Job when the observed Lifecycle reaches cancelEvent, which is ON_DESTROY
 * unless given; pause, stop and destroy each forward their event to handleEvent.
 */
package tech.pririnor.common.helper

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import kotlinx.coroutines.Job

class CoroutineLifecycleHelper(
    private val job: Job,
    private val cancelEvent: Lifecycle.Event = Lifecycle.Event.ON_DESTROY
) : LifecycleObserver {

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    fun pause() {
        handleEvent(Lifecycle.Event.ON_PAUSE)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun stop() {
        handleEvent(Lifecycle.Event.ON_STOP)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun destroy() {
        handleEvent(Lifecycle.Event.ON_DESTROY)
    }

    private fun handleEvent(event: Lifecycle.Event) {
        // Only pause, stop or destroy events arrive here, so a cancelEvent such as ON_START never
        // cancels the job.
        if (event === cancelEvent && !job.isCancelled) {
            job.cancel()
        }
    }
}
