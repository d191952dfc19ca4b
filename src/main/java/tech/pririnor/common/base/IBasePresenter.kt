package tech.pririnor.common.base

import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner

/**
 * Callbacks BaseActivity and BaseFragment forward to their presenter, in the order init, initView,
 * observeLifeCycle, initData; results of other activities and permission requests follow later.
 */
interface IBasePresenter {

    /**
     * Receives the "data" bundle the screen was started with.
     */
    fun init(bundle: Bundle)

    fun initView()

    fun initData()

    fun observeLifeCycle(lifecycleOwner: LifecycleOwner)

    fun observeLifeCycle(lifecycle: Lifecycle)

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)

    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray)

}
