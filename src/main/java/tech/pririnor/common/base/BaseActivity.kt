/*
 * A base screen that locks the activity to portrait, inflates the subclass layout, sets up an
 * optional fake status bar and toolbar, and then runs the subclass's initData and initView. A
 * presenter is optional. When obtainPresenter returns one, it must implement IBasePresenter. It is
 * added as a lifecycle observer and is then called in this order: init with the "data" bundle,
 * initView, observeLifeCycle, initData. Later intents, activity results and permission results are
 * forwarded to it, and started state is tracked for getIsStart.
 */
package tech.pririnor.common.base

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.annotation.LayoutRes
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import tech.pririnor.common.extension.setOnClickListener
import tech.pririnor.common.extension.toast
import tech.pririnor.common.R
import tech.pririnor.common.util.BarUtils

/**
 * 支持obtainPresenter为空
 */
abstract class BaseActivity<T> : AppCompatActivity(), IBaseView {
    protected var presenter: T? = null
    private var basePresenter: IBasePresenter? = null
    private var isOnStart = false

    @LayoutRes
    abstract fun setContentViewResId(): Int
    abstract fun obtainPresenter(): T?
    open fun initView() {}
    open fun initData() {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        setContentView(setContentViewResId())
        initStatusBar()
        initToolbar()
        // The subclass hooks run before the presenter exists, so they must not rely on presenter
        // or basePresenter being set.
        initData()
        initView()

        val obtainedPresenter = obtainPresenter()
        if (obtainedPresenter != null) {
            presenter = obtainedPresenter
            // A presenter that is not an IBasePresenter fails here. The cast to LifecycleObserver
            // below also throws ClassCastException if the presenter does not implement that
            // interface.
            if (presenter !is IBasePresenter) {
                throw IllegalArgumentException("Presenter not implement IBasePresenter")
            }
            basePresenter = presenter as IBasePresenter
            // 自动观察生命周期
            lifecycle.addObserver(basePresenter!! as LifecycleObserver)
            // A missing "data" extra becomes an empty Bundle, so init always receives a non-null
            // bundle on creation.
            val intentBundle = intent.getBundleExtra("data") ?: Bundle()
            basePresenter!!.init(intentBundle)
            basePresenter!!.initView()
            basePresenter!!.observeLifeCycle(this)
            basePresenter!!.initData()
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Unlike onCreate, a new intent without a "data" extra leaves the presenter as it is. Note
        // that getIntent is not updated here.
        val intentBundle = intent?.getBundleExtra("data")
        if (intentBundle != null) {
            basePresenter?.init(intentBundle)
        }
    }

    override fun getLifecycleOwner(): LifecycleOwner {
        return this
    }

    override fun toast(message: String?) {
        // A null message is dropped silently, with no toast.
        if (message == null) return
        getContext().toast(message) // 使用扩展函数
    }

    override fun getContext(): Context {
        return this
    }

    override fun getActivity(): AppCompatActivity {
        return this
    }

    override fun onStart() {
        super.onStart()
        // isOnStart is true only between onStart and onStop, and getIsStart reports this value.
        isOnStart = true
    }

    override fun onStop() {
        super.onStop()
        isOnStart = false
    }

    override fun getIsStart(): Boolean {
        return isOnStart
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (basePresenter != null) {
            basePresenter!!.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (basePresenter != null) {
            basePresenter!!.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    private fun initStatusBar() {
        // 清除 DecorView 的 mSemiTransparentStatusBarColor 半透明状态栏颜色
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                // This reads a hidden DecorView field by reflection. Any failure, such as a
                // missing class or field, is ignored, and the status bar is left unchanged.
                val decorViewClazz = Class.forName("com.android.internal.policy.DecorView")
                val field = decorViewClazz.getDeclaredField("mSemiTransparentStatusBarColor")
                field.isAccessible = true
                field.setInt(window.decorView, 0x00000000)
            } catch (e: Exception) {
            }
        }
        // If the layout has no fakeStatusBar view, both the custom status bar and the light-mode
        // setup are skipped.
        val fakeStatusBar: View = findViewById(R.id.fakeStatusBar) ?: return
        BarUtils.setStatusBarCustom(fakeStatusBar)
        BarUtils.setStatusBarLightMode(this, true)
    }

    private fun initToolbar() {
        val ivBack = findViewById<View>(R.id.iv_back) ?: return
        ivBack.setOnClickListener(interval = 1000) {
            finish()
        }
        // The title is set only when the back view exists, getToolbarTitle returns a non-null
        // value and the layout has tv_toolbar_title.
        val title = getToolbarTitle() ?: return
        val tvTitle = findViewById<TextView>(R.id.tv_toolbar_title) ?: return
        tvTitle.text = title
    }

    /**
     * Subclasses override this to supply a title. The default null leaves the title view
     * untouched.
     */
    open fun getToolbarTitle(): String? {
        return null
    }
}
