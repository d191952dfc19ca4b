package tech.pririnor.common.base

import android.content.Context
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LifecycleOwner

/**
 * Exposes host activity, context, lifecycle owner and a toast helper.
 */
interface IBaseView {

    val activity: FragmentActivity?

    val context: Context?

    val lifecycleOwner: LifecycleOwner

    fun getIsStart(): Boolean

    fun toast(message: String?)

}
