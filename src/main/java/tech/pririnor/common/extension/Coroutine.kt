/*
 * Start coroutines in GlobalScope and register a CoroutineLifecycleHelper holding the resulting
 * Job on a LifecycleOwner, so that helper can cancel the work on lifecycle events. Each function
 * first creates the coroutine, then adds the observer, then returns the Job or Deferred. With the
 * default start mode the block may already be running before the observer is added.
 */
package tech.pririnor.common.extension

import androidx.lifecycle.LifecycleOwner

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

import tech.pririnor.common.helper.CoroutineLifecycleHelper

/**
 * 绑定前台
 */
fun <T> GlobalScope.asyncWithLifecycle(
    lifecycleOwner: LifecycleOwner,
    context: CoroutineContext = EmptyCoroutineContext,
    start: CoroutineStart = CoroutineStart.DEFAULT,
    block: suspend CoroutineScope.() -> T // 开发者传入的挂起扩展函数
): Deferred<T> {
    // 创建协程
    val deferred = async(
        context,
        start,
        block
    )
    // 为 Lifecycle 添加 Observer。
    // 因为 Deferred 是实现了 Job 的，它可以取消协程
    lifecycleOwner.lifecycle.addObserver(CoroutineLifecycleHelper(deferred))
    // The Deferred also carries the block's result; callers await it while the helper keeps a
    // reference for cancelling.
    return deferred
}

/**
 * 绑定前台
 */
fun <T> GlobalScope.launchWithLifecycle(
    lifecycleOwner: LifecycleOwner,
    context: CoroutineContext = EmptyCoroutineContext,
    start: CoroutineStart = CoroutineStart.DEFAULT,
    block: suspend CoroutineScope.() -> T // 开发者传入的挂起扩展函数
): Job {
    // 创建协程
    val job = launch(
        context,
        start
    ) { block() }
    // 为 Lifecycle 添加 Observer。
    // Job 可以取消协程
    lifecycleOwner.lifecycle.addObserver(CoroutineLifecycleHelper(job))
    // The block's result of type T is discarded because launch returns only a Job.
    return job
}

/**
 * 绑定前台
 */
fun CoroutineScope.launchWithLifecycle(
    lifecycleOwner: LifecycleOwner,
    context: CoroutineContext = EmptyCoroutineContext,
    start: CoroutineStart = CoroutineStart.DEFAULT,
    block: suspend CoroutineScope.() -> Unit // 开发者传入的挂起扩展函数
): Job {
    // 创建协程
    val job = GlobalScope.launch(
        context,
        start,
        block
    )
    // 为 Lifecycle 添加 Observer。
    // Job 可以取消协程
    lifecycleOwner.lifecycle.addObserver(CoroutineLifecycleHelper(job))
    // The receiver scope is not used: the coroutine runs in GlobalScope, so the receiver scope's
    // cancellation does not stop it, and only the lifecycle observer can.
    return job
}
