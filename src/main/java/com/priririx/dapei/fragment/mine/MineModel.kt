/*
 * A ViewModel that implements MineContract.Model for the mine page: it supplies fixed order tabs
 * and menu rows, and makes three POST requests through RetrofitUtils. The tab and menu lists are
 * built lazily, once per instance, and each getter hands back that same list. getAccount and
 * uploadUuid pass the caller's token to postH, while getAdInfo uses post with no token. Every
 * response is parsed through an anonymous TypeToken into a ResponseBean. uploadUuid also updates
 * UserModel.isNewer as a side effect before its subscriber sees the response.
 */
package com.priririx.dapei.fragment.mine

import androidx.lifecycle.ViewModel
import com.priririx.dapei.R
import com.priririx.dapei.bean.dto.AccountDTO
import com.priririx.dapei.common.UserModel
import com.priririx.dapei.fragment.mine.MineContract.Model.MineItem
import com.flyco.tablayout.listener.CustomTabEntity
import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken
import io.reactivex.rxjava3.core.Observable
import tech.pririnor.common.bean.ResponseBean
import tech.pririnor.common.util.RetrofitUtils

class MineModel : ViewModel(), MineContract.Model {

    /**
     * 订单状态标签
     */
    private val mOrderItems by lazy {
        // Five tabs are built here in a fixed order. Each tab returns the same drawable for its
        // selected and unselected icon, so a tab's icon does not change when it is selected. The
        // titles are hard-coded strings.
        ArrayList<CustomTabEntity>().apply {
            add(object : CustomTabEntity {
                override fun getTabSelectedIcon(): Int {
                    return R.drawable.mine_order_all
                }

                override fun getTabTitle(): String {
                    return "全部订单"
                }

                override fun getTabUnselectedIcon(): Int {
                    return R.drawable.mine_order_all
                }

            })
            add(object : CustomTabEntity {
                override fun getTabSelectedIcon(): Int {
                    return R.drawable.mine_order_pay
                }

                override fun getTabTitle(): String {
                    return "待付款"
                }

                override fun getTabUnselectedIcon(): Int {
                    return R.drawable.mine_order_pay
                }

            })
            add(object : CustomTabEntity {
                override fun getTabSelectedIcon(): Int {
                    return R.drawable.mine_order_send
                }

                override fun getTabTitle(): String {
                    return "待发货"
                }

                override fun getTabUnselectedIcon(): Int {
                    return R.drawable.mine_order_send
                }

            })
            add(object : CustomTabEntity {
                override fun getTabSelectedIcon(): Int {
                    return R.drawable.mine_order_receive
                }

                override fun getTabTitle(): String {
                    return "待收货"
                }

                override fun getTabUnselectedIcon(): Int {
                    return R.drawable.mine_order_receive
                }

            })
            add(object : CustomTabEntity {
                override fun getTabSelectedIcon(): Int {
                    return R.drawable.mine_order_back
                }

                override fun getTabTitle(): String {
                    return "售后"
                }

                override fun getTabUnselectedIcon(): Int {
                    return R.drawable.mine_order_back
                }

            })
        }
    }

    /**
     * 我的
     */
    private val mMineItems: List<MineContract.Model.MineItem> by lazy {
        // Rows show in list order. The id is not unique: the INVITE row and the invite entry
        // both use INVITE_FRIEND, and the former gets no icon or text.
        ArrayList<MineContract.Model.MineItem>().apply {
            add(MineItem(MineItem.USE, MineItem.MENU).apply {
                this.imgRes = R.drawable.icon_mine_use
                this.content = "常用清单"
            })
            add(MineItem(MineItem.COUPON, MineItem.MENU).apply {
                this.imgRes = R.drawable.icon_mine_coupon
                this.content = "优惠券"
            })
            add(MineItem(MineItem.ADDRESS, MineItem.MENU).apply {
                this.imgRes = R.drawable.icon_mine_address
                this.content = "收货地址"
            })
            add(MineItem(MineItem.INVITE_FRIEND, MineItem.INVITE))
            add(MineItem(MineItem.INVITE_FRIEND, MineItem.MENU).apply {
                this.imgRes = R.drawable.icon_mine_invite
                this.content = "邀请好友"
            })
            add(MineItem(MineItem.QUESTION, MineItem.MENU).apply {
                this.imgRes = R.drawable.icon_mine_feedback
                this.content = "问题反馈"
            })
            add(MineItem(MineItem.SERVER, MineItem.MENU).apply {
                this.imgRes = R.drawable.icon_service_green
                this.content = "在线客服"
            })
            add(MineItem(MineItem.SETTING, MineItem.MENU).apply {
                this.imgRes = R.drawable.icon_setting_green
                this.content = "设置"
            })
            add(MineItem(MineItem.CHECK_UPGRADE, MineItem.MENU).apply {
                this.imgRes = R.drawable.ic_upgrade_green
                this.content = "检查更新"
            })
        }
    }


    /**
     * No request body is given, so the token is the only input. Because the TypeToken is an
     * anonymous subclass, the full generic type ResponseBean<AccountDTO> is kept at runtime for
     * Gson to parse into.
     */
    override fun getAccount(token: String): Observable<ResponseBean<AccountDTO>> {
        return RetrofitUtils.postH(
            url = "/api/app/customer/getMinePageVo",
            type = object :
                TypeToken<ResponseBean<AccountDTO>>() {},
            token = token
        )
    }

    /**
     * This returns the lazily built ArrayList itself, not a copy. Any change a caller makes is
     * seen by every later caller on the same ViewModel.
     */
    override fun getOrderItems(): ArrayList<CustomTabEntity> {
        return mOrderItems
    }

    /**
     * This also returns the shared lazy instance. Its read-only List type only limits what callers
     * can do through this getter.
     */
    override fun getMineItems(): List<MineContract.Model.MineItem> {
        return mMineItems
    }

    override fun uploadUuid(
        uuid: String,
        registrationId: String,
        token: String
    ): Observable<ResponseBean<UploadUUIDResponseBean>> {
        // The body is sent as the JSON text of this object, with two string keys.
        val json = JsonObject()
        json.addProperty("uuid", uuid)
        json.addProperty("registration_id", registrationId)
        return RetrofitUtils.postH(
            "/customer/account/upload-uuid",
            object : TypeToken<ResponseBean<UploadUUIDResponseBean>>() {},
            token,
            json.toString()
        ).doOnNext {
            // The flag changes only when the code is SUCCESS and data is present, so failures
            // leave its previous value in place. For example, isNew 1 gives true, isNew 2 gives
            // false, and a null isNew also gives false.
            if (it.code == ResponseBean.SUCCESS && it.data != null) {
                UserModel.isNewer = it.data!!.isNew?.let { isNew -> isNew == 1 } ?: false
            }
        }
    }

    /**
     * No token is sent here. The data is kept as a raw JsonObject, so its fields are not bound to
     * any type in this class.
     */
    override fun getAdInfo(): Observable<ResponseBean<JsonObject>> {
        return RetrofitUtils.post(
            "/ad/info/account",
            object : TypeToken<ResponseBean<JsonObject>>() {}
        )
    }

    /**
     * Gson fills these fields from the snake_case keys named in SerializedName. Of the two fields,
     * only isNew is read in this file.
     */
    data class UploadUUIDResponseBean(
        @SerializedName("is_new")
        val isNew: Int? = 2,//2:老用户 1:新用户
        @SerializedName("is_machine_pay")
        val isMachinePay: Int? = 2
    )

}
