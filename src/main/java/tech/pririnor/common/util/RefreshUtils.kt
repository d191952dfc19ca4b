/*
 * Gives a RefreshLayout its default setup: pull-to-refresh and load-more are both switched off,
 * and classic header and footer views are built from the layout's own context.
 */
package tech.pririnor.common.util

import com.scwang.smartrefresh.layout.footer.ClassicsFooter
import com.scwang.smartrefresh.layout.header.ClassicsHeader
import tech.pririnor.common.widget.RefreshLayout

object RefreshUtils {

    fun initRefreshView(view: RefreshLayout) {
        view.run {
            setEnableRefresh(false)
                    .setEnableLoadMore(false)
                    .setRefreshHeader(ClassicsHeader(context))
                    .setRefreshFooter(ClassicsFooter(context))
        }
    }
}
