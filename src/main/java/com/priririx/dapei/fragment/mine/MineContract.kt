/*
 * Declares the contract for the "mine" screen in three parts. View lists the calls that update
 * that screen: counts, avatar, nickname, order tabs, the menu adapter, refresh, scrolling, the
 * invite banner and the logged-out state. Model gives Observables for ad info, the account and a
 * uuid upload, plus locally built lists of menu items and order tabs. Presenter is an empty marker
 * interface. MineItem is one list row: its type selects the row kind (0–2) and its id selects
 * which entry it is (10–18).
 */
package com.priririx.dapei.fragment.mine

import androidx.recyclerview.widget.RecyclerView

import com.chad.library.adapter.base.BaseViewHolder
import com.chad.library.adapter.base.entity.MultiItemEntity
import com.priririx.dapei.bean.dto.AccountDTO
import com.flyco.tablayout.listener.CustomTabEntity
import com.google.gson.JsonObject

import io.reactivex.rxjava3.core.Observable

import tech.pririnor.common.base.IBaseFragment
import tech.pririnor.common.bean.ResponseBean

interface MineContract {
    interface View : IBaseFragment {

        fun getMineItemMenuLayoutRes(): Int

        fun getMineItemInviteLayoutRes(): Int

        fun showMsg(position: Int, num: Int)

        fun showAvatar(url: String?)

        fun showNickname(nick: String)

        /**
         * dataList has the same type that Model.getOrderItems returns, so that list can be passed
         * straight in.
         */
        fun initOrderView(
            dataList: ArrayList<CustomTabEntity>,
            clickListener: (Int) -> Unit
        )

        /**
         * The adapter is typed on BaseViewHolder, which matches MineItem being a MultiItemEntity.
         */
        fun initMenu(adapter: RecyclerView.Adapter<BaseViewHolder>)

        fun setHeaderClickListener(clickListener: () -> Unit)

        fun closeRefresh()

        fun scrollTop()

        fun showInviteBanner(url: String?)

        fun showUnLoginUI()

    }

    interface Presenter

    interface Model {

        fun getAdInfo(): Observable<ResponseBean<JsonObject>>

        fun getAccount(token: String): Observable<ResponseBean<AccountDTO>>

        /**
         * The response type is nested in MineModel, not in this contract.
         */
        fun uploadUuid(
            uuid: String,
            registrationId: String,
            token: String
        ): Observable<ResponseBean<MineModel.UploadUUIDResponseBean>>

        fun getMineItems(): List<MineItem>

        fun getOrderItems(): ArrayList<CustomTabEntity>

        data class MineItem(val id: Int, val type: Int) : MultiItemEntity {
            // The adapter's view type comes from type and not from id. Both are Int, so passing
            // them in the wrong order still compiles.
            override fun getItemType(): Int = type

            // These mutable fields are declared outside the constructor, so the data class equals,
            // hashCode and toString ignore them.
            var imgRes: Int? = null
            var content: String? = null
            var imgUrl: String? = null

            companion object {
                /**
                 * Row kinds are returned as item types: 0, 1 and 2.
                 */
                const val MENU = 0;
                const val INVITE = 1;
                const val SPACE = 2;

                /**
                 * Entry ids start at 10, so they never collide with the row-kind values above.
                 */
                const val USE = 10; //订单区
                const val COUPON = 11; //优惠券
                const val ADDRESS = 12; //收货地址
                const val INVITE_FRIEND = 13; //「邀请」好友

                const val QUESTION = 14; //常见问题
                const val SERVER = 15; //客服中心
                const val SETTING = 16; //设置

                //拼团
                const val GROUP_BUY = 17;
                const val CHECK_UPGRADE = 18; //检测更新
            }
        }

    }
}
