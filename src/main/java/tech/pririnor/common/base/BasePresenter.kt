package tech.pririnor.common.base

import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner

/**
 * Presenter base: every callback does nothing, so a subclass overrides only what it needs. It is a
 * LifecycleObserver, so @OnLifecycleEvent methods of a subclass run once the screen adds it.
 */
abstract class BasePresenter : IBasePresenter, LifecycleObserver {

    override fun init(bundle: Bundle) {}

    override fun initView() {}

    override fun initData() {}

    override fun observeLifeCycle(lifecycleOwner: LifecycleOwner) {}

    override fun observeLifeCycle(lifecycle: Lifecycle) {}

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {}

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {}

}
