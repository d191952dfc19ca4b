/*
 * A base fragment that inflates its layout and creates its presenter only once, then reuses the
 * same view whenever onCreateView is called again. Setup runs once in onViewCreated. setData must
 * be called before the first onCreateView for its bundle to reach presenter.init. The fragment
 * tracks its started state for getIsShow and reports visibility to an optional listener from
 * onStart, onStop and onHiddenChanged.
 */
package tech.pririnor.common.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.annotation.LayoutRes
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleObserver

abstract class BaseFragment : Fragment(), IBaseFragment {
    private var bundle: Bundle? = null
    lateinit var presenter: BasePresenter
    protected lateinit var mView: View
    private var isInitView = false
    private var isShow = false
    private var onHiddenChangedListener: ((Boolean) -> Unit)? = null

    @LayoutRes
    abstract fun getLayoutResId(): Int
    abstract fun obtainPresenter(): BasePresenter
    open fun init() {}
    open fun initView() {}

    fun setData(bundle: Bundle) {
        this.bundle = bundle
    }

    public override fun toast(message: String?) {
        if (message == null) return
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }

    override fun getIsShow(): Boolean {
        return isShow
    }

    override fun onStart() {
        super.onStart()
        isShow = true
        // The listener receives false on start only when the fragment is not hidden, and true on
        // stop only when it is hidden.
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

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // When the view is recreated, the cached view and presenter are returned, and the
        // lifecycle observer is not added a second time.
        if (!::mView.isInitialized) {
            val layoutResId = getLayoutResId()
            // A layout id of -1 is rejected with an exception instead of being inflated.
            if (layoutResId == -1) {
                throw IllegalArgumentException("无效的 layoutResId")
            }
            mView = inflater.inflate(layoutResId, container, false)
            presenter = obtainPresenter()

            if (bundle != null) presenter.init(bundle!!)

            lifecycle.addObserver(presenter as LifecycleObserver)
        }
        return mView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // 避免重复初始化 View
        if (isInitView) return
        init()
        initView()
        presenter.initView()
        // The presenter receives both the fragment's Lifecycle and the fragment itself.
        presenter.observeLifeCycle(lifecycle)
        presenter.observeLifeCycle(this)
        presenter.initData()
        isInitView = true
    }

    override fun setOnHiddenChanged(listener: (Boolean) -> Unit) {
        onHiddenChangedListener = listener
    }

    override fun onHiddenChanged(hidden: Boolean) {
        onHiddenChangedListener?.invoke(hidden)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // presenter is lateinit, so a call that arrives before the first onCreateView would throw
        // UninitializedPropertyAccessException.
        presenter.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }
}
