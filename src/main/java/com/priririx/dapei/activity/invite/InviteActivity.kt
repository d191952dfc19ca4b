/*
 * Shows the invite screen and implements its View. It wires a back button, forwards submit taps to
 * the listener the presenter supplies, and opens a share popup anchored at the bottom of the
 * layout. The companion starter packs the invite code and nick name into a Bundle under the "data"
 * extra, using the keys that InvitePresenter.init reads.
 */
package com.priririx.dapei.activity.invite

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.priririx.dapei.R
import tech.pririnor.common.base.BaseActivity
import tech.pririnor.common.extension.setOnClickListener
import tech.pririnor.common.widget.SharePopupWindow

class InviteActivity : BaseActivity<InviteContract.Presenter>(), InviteContract.View {

    companion object {
        fun startActivity(context: Context, inviteCode: String, nickName: String) {
            val intent = Intent(context, InviteActivity::class.java).apply {
                val bundle = Bundle().apply {
                    putString("inviteCode", inviteCode)
                    putString("nickName", nickName)
                }
                // The strings travel nested in one Bundle rather than as separate extras. Renaming
                // a key here means also changing it in InvitePresenter.init.
                putExtra("data", bundle)
            }
            context.startActivity(intent)
        }
    }

    override fun obtainPresenter(): InviteContract.Presenter {
        return InvitePresenter(this)
    }

    override fun setContentViewResId(): Int {
        return R.layout.activity_invite
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        findViewById<ImageView>(R.id.iv_back).setOnClickListener(1000) {
            finish()
        }
    }

    override fun setOnSubmitClickListener(listener: () -> Unit) {
        findViewById<TextView>(R.id.tv_submit).setOnClickListener(1000) {
            listener()
        }
    }

    override fun showShareView(listener: (Int) -> Unit) {
        val popupWindow = SharePopupWindow(this)
        // The chosen share type is passed on before dismissing, so the popup closes after each
        // choice.
        popupWindow.setListener {
            listener(it)
            popupWindow.dismiss()
        }
        // The popup is anchored to the root ConstraintLayout at the bottom edge with no offset.
        popupWindow.showAtLocation(findViewById<ConstraintLayout>(R.id.layout), Gravity.BOTTOM, 0, 0)
    }

}
