/*
 * Base fragment that inflates its layout once and keeps that view for later view recreation. It
 * runs the init, initView and initData hooks only on the first onViewCreated. It tracks visibility
 * in isShow from the start, stop and hidden-change callbacks and passes changes to an optional
 * listener.
 */
package tech.pririnor.common.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment

abstract class BaseFragmentNew : Fragment(), IBaseFragment {

    protected lateinit var mView: View

    private var isShow = false

    private var onHiddenChangedListener: ((Boolean) -> Unit)? = null

    override fun getIsShow(): Boolean = isShow

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The view is inflated only while mView is unset, so later onCreateView calls return the
        // same instance.
        if (!this::mView.isInitialized) {
            val layoutResId = getLayoutResId()
            // Subclasses must return a real layout id; -1 is rejected with an exception.
            if (layoutResId == -1) {
                throw IllegalArgumentException("无效的 layoutResId")
            } else {
                mView = inflater.inflate(layoutResId, container, false)
                // false marks the view as not yet set up; onViewCreated flips it to true so the
                // hooks run once.
                mView.tag = false
            }
        }
        return mView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The tag marks whether the cached view has already been initialised
        if (mView.tag as Boolean) {
            return
        }
        mView.tag = true
        init()
        initView()
        initData()
    }

    override fun onStart() {
        super.onStart()
        isShow = true
        if (!isHidden) {
            onHiddenChangedListener?.invoke(false)
        }
    }

    override fun onStop() {
        super.onStop()
        isShow = false
        if (isHidden) {
            onHiddenChangedListener?.invoke(true)
        }
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        isShow = !hidden
        onHiddenChangedListener?.invoke(hidden)
    }

    override fun setOnHiddenChanged(listener: (Boolean) -> Unit) {
        onHiddenChangedListener = listener
    }

    override fun toast(message: String?) {
        // A null message shows nothing.
        message?.apply {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        }
    }

    open fun init() {}

    open fun initView() {}

    open fun initData() {}

    abstract fun getLayoutResId(): Int

}
