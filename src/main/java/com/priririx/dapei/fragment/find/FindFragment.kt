/*
 * Hosts the find screen's layout and hands its views to FindPresenter, which does the wiring; this
 * fragment only looks up widgets by id and adjusts the status bar and toolbar.
 */
package com.priririx.dapei.fragment.find

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.priririx.dapei.R
import tech.pririnor.common.base.BaseFragment
import tech.pririnor.common.base.BasePresenter
import tech.pririnor.common.util.BarUtils
import tech.pririnor.common.widget.RefreshLayout

class FindFragment : BaseFragment(), FindContract.View {


    override fun obtainPresenter(): BasePresenter {
        return FindPresenter(this)
    }

    override fun getLayoutResId(): Int {
        return R.layout.fragment_find
    }

    override fun initView() {
        BarUtils.setStatusBarCustom(requireView().findViewById(R.id.fakeStatusBar))
    }

    override fun getRcv(): RecyclerView {
        // Looks the view up by id on each call rather than keeping a reference.
        return mView.findViewById(R.id.rcv)
    }

    override fun getRefreshLayout(): RefreshLayout {
        return mView.findViewById(R.id.layout_refresh)
    }

    override fun changeStatusBar() {
        BarUtils.setStatusBarLightMode(activity!!.window, true)
    }

    override fun initToolBar() {

        requireView().findViewById<TextView>(R.id.iv_title).apply {
            text = "发现"
            visibility = View.VISIBLE
        }
        // INVISIBLE rather than GONE keeps the hidden buttons' space in the toolbar layout.
        requireView().findViewById<View>(R.id.iv_back).visibility = View.INVISIBLE
        requireView().findViewById<View>(R.id.iv_search).visibility = View.INVISIBLE
    }
}
