/*
 * Reads the invite code and nick name from the Bundle in init, then in initView links a submit tap
 * to the share popup. When a share type is chosen, it loads the launcher icon as a 200 by 200
 * bitmap off the main thread. It then passes that bitmap to ShareUtils.shareToWeChat with an
 * invite link built from the code and a message naming the nick name.
 */
package com.priririx.dapei.activity.invite

import android.os.Bundle
import com.bumptech.glide.Glide
import com.priririx.dapei.R
import com.priririx.dapei.common.ShareUtils
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers
import tech.pririnor.common.base.BasePresenter
import tech.pririnor.common.widget.SharePopupWindow

class InvitePresenter(private val view: InviteContract.View) : BasePresenter(), InviteContract.Presenter {

    private var inviteCode = ""
    private var nickName = ""

    override fun init(bundle: Bundle) {
        // Missing keys fall back to empty strings, so the link and the message are still built,
        // with blanks in their place.
        inviteCode = bundle.getString("inviteCode", "")
        nickName = bundle.getString("nickName", "")
    }

    override fun initView() {
        view.setOnSubmitClickListener {
            view.showShareView { type ->
                Observable.just(0)
                    .subscribeOn(Schedulers.computation())
                    .map {
                        // submit().get() blocks until the bitmap is ready, which is why this map
                        // runs on Schedulers.computation().
                        Glide.with(view.getContext()).asBitmap()
                            .load(R.mipmap.ic_launcher)
                            .submit(200, 200).get()
                    }
                    .subscribe { bitmap ->
                        // type 1 shares to the WeChat timeline, otherwise to a chat
                        ShareUtils.shareToWeChat(
                            "https://server.shop.example/customer/login/invite-h5?invite_code=$inviteCode",
                            "166小集新手礼包，送您",
                            "好友 $nickName 为您送来小集到家的【166新手礼包】，点击领取",
                            bitmap,
                            type == SharePopupWindow.WECHAT_TIME_LINE
                        )
                    }
            }
        }
    }

}
