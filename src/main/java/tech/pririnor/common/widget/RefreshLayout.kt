/*
 * Wraps SmartRefreshLayout behind the IRefreshView interface, so callers can end a refresh or
 * load-more, switch load-more on or off, and register plain Kotlin lambdas without touching the
 * library's own types. Each method passes straight through to the matching library call.
 */
package tech.pririnor.common.widget

import android.content.Context
import android.util.AttributeSet

import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener
import com.scwang.smartrefresh.layout.listener.OnRefreshListener

import tech.pririnor.common.iview.IRefreshView

class RefreshLayout : SmartRefreshLayout, IRefreshView {

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun iFinishRefresh() {
        finishRefresh();
    }

    override fun iFinishLoadMore() {
        finishLoadMore()
    }

    override fun iEnableLoadMore(enable: Boolean) {
        setEnableLoadMore(enable)
    }

    /**
     * This calls the library's overload that takes an OnLoadMoreListener, not itself, because the
     * argument type is different; the library's layout argument is dropped, so the lambda gets no
     * parameters.
     */
    override fun setOnLoadMoreListener(listener: () -> Unit) {
        setOnLoadMoreListener(object : OnLoadMoreListener {
            override fun onLoadMore( refreshLayout: com.scwang.smartrefresh.layout.api.RefreshLayout) {
                listener.invoke()
            }
        })
    }

    override fun setOnRefreshListener(listener: () -> Unit) {
        // Resolves to the library's OnRefreshListener overload in the same way, and a new listener
        // replaces the earlier one.
        setOnRefreshListener(object : OnRefreshListener {
            override fun onRefresh( refreshLayout: com.scwang.smartrefresh.layout.api.RefreshLayout) {
                listener.invoke()
            }
        })
    }


}
