/*
 * Renders the personal "mine" screen as a passive view for MinePresenter, which obtainPresenter
 * creates with this fragment as its target. The presenter calls back into it to fill the header
 * avatar, nickname and click action, the order tab strip with its badges, and the menu
 * RecyclerView. initMenu must run before showInviteBanner, because showInviteBanner casts the
 * installed adapter to MinePresenter.MineAdapter.
 */
package com.priririx.dapei.fragment.mine

import android.widget.LinearLayout

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.chad.library.adapter.base.BaseViewHolder
import com.priririx.dapei.R
import com.flyco.tablayout.listener.CustomTabEntity
import com.flyco.tablayout.listener.OnTabSelectListener

import kotlinx.android.synthetic.main.fragment_mine.view.*

import tech.pririnor.common.base.BaseFragment
import tech.pririnor.common.base.BasePresenter
import tech.pririnor.common.extension.load
import tech.pririnor.common.util.WidgetUtils

class MineFragment : BaseFragment(), MineContract.View {
    override val layoutResId: Int
        get() = R.layout.fragment_mine

    override fun obtainPresenter(): BasePresenter {
        return MinePresenter(this)
    }

    /**
     * Refresh and load-more are both disabled, but over-scroll drag stays on, so the layout can
     * still bounce without triggering either one.
     */
    override fun closeRefresh() {
        mView.layout_refresh
            .setEnableRefresh(false)
            .setEnableLoadMore(false)
            .setEnableOverScrollDrag(true)
    }

    /**
     * The scroll is posted so that it runs after pending layout, and the view is read again inside
     * the runnable because it is nullable.
     */
    override fun scrollTop() {
        mView.scrollView?.let {
            it.post {
                mView.scrollView?.scrollTo(0, 0)
            }
        }
    }

    override fun initOrderView(datas: ArrayList<CustomTabEntity>, listener: (Int) -> Unit) {
        mView.tab.setTabData(datas)
        for (i in 0 until mView.tab.tabCount) {
            val iconView = mView.tab.getIconView(i)
            val lp = iconView.layoutParams as LinearLayout.LayoutParams
            // Each tab icon is pushed down by 10dp converted to pixels; context!! throws if the
            // fragment has no context.
            lp.topMargin = WidgetUtils.dp2px(context!!, 10f).toInt()
            iconView.layoutParams = lp
        }
        // Select and reselect both forward to the same listener, so tapping the current tab fires
        // it again.
        mView.tab.setOnTabSelectListener(object : OnTabSelectListener {
            override fun onTabSelect(position: Int) {
                listener(position)
            }

            override fun onTabReselect(position: Int) {
                listener(position)
            }
        })
    }

    override fun initMenu(adapter: RecyclerView.Adapter<BaseViewHolder>) {
        mView.rcv.setHasFixedSize(true)
        mView.rcv.layoutManager = LinearLayoutManager(mView.rcv.context, RecyclerView.VERTICAL, false)
        // With nested scrolling off, the enclosing scroll view moves the whole list instead of the
        // RecyclerView scrolling by itself.
        mView.rcv.isNestedScrollingEnabled = false
        mView.rcv.adapter = adapter
    }

    override fun showUnLoginUI() {
        mView.iv_user.setImageResource(R.drawable.user_img_unlogin)
        mView.tv_user.text = ""
        // The logged-out state also clears the badge on every tab.
        for (i in 0 until mView.tab.tabCount) {
            mView.tab.hideMsg(i)
        }
    }

    override fun showAvatar(url: String?) {
        mView.iv_user.load(url)
    }

    override fun showNickname(nick: String) {
        mView.tv_user.text = nick
    }

    override fun showMsg(position: Int, num: Int) {
        // A count of zero or below hides the badge. A positive count shows it, with a horizontal
        // margin of -25f on the first tab and -12f on the others.
        if (num > 0) {
            mView.tab.showMsg(position, num)
            mView.tab.setMsgMargin(position, (if (position == 0) -25f else -12f), 0f)
        } else {
            mView.tab.hideMsg(position)
        }
    }

    override fun showInviteBanner(url: String?) {
        (mView.rcv.adapter as MinePresenter.MineAdapter).apply {
            // Only items of type INVITE take the new url, and then the whole list is redrawn.
            data.forEach {
                if (it.type == MineContract.Model.MineItem.INVITE) it.imgUrl = url
            }
            notifyDataSetChanged()
        }
    }

    override fun setHeaderClickListener(listener: () -> Unit) {
        mView.iv_head_bg.setOnClickListener { listener() }
    }

    override fun getMineItemMenuLayoutRes(): Int = R.layout.layout_mine_item

    override fun getMineItemInviteLayoutRes(): Int = R.layout.layout_mine_invite
}
