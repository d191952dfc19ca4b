/*
 * Move Observable emissions onto the Android main thread, optionally also tying the stream to a
 * LifecycleOwner.
 */
package tech.pririnor.common.extension

import androidx.lifecycle.LifecycleOwner

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable

import tech.pririnor.common.helper.Live

/**
 * 主线程运行
 */
fun <T> Observable<T>.observeOnMain(owner: LifecycleOwner):Observable<T>{
    // observeOn is applied before the lifecycle binding from Live, so the transformer sees
    // main-thread emissions.
    return this
        .observeOnMain()
        .compose(Live.bindLifecycle<T>(owner));
}

/**
 * Only downstream operators and subscribers move to the main thread; upstream work stays on its
 * own scheduler.
 */
fun <T> Observable<T>.observeOnMain():Observable<T>{
    return this.observeOn(AndroidSchedulers.mainThread())
}
