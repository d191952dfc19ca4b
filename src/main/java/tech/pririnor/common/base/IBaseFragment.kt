package tech.pririnor.common.base

import android.content.Context
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle

interface IBaseFragment {

    /**
     * Fragment already has these getters, so subclasses need no code for them.
     */
    fun getActivity(): FragmentActivity?

    fun getContext(): Context?

    fun getLifecycle(): Lifecycle

    fun getIsShow(): Boolean

    fun setOnHiddenChanged(listener: (Boolean) -> Unit)

    fun toast(message: String?)

}
