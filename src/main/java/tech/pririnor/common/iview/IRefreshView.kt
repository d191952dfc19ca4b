/*
 * Contract a list widget implements so a paging model can drive pull-to-refresh and load-more
 * indicators.
 */
package tech.pririnor.common.iview

interface IRefreshView {
    fun setOnRefreshListener(listener: () -> Unit)
    fun setOnLoadMoreListener(listener: () -> Unit)
    fun iEnableLoadMore(enable: Boolean)
    fun iFinishRefresh()
    fun iFinishLoadMore()
}
