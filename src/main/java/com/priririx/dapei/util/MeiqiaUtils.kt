/*
 * Wraps the Meiqia customer-service SDK. init sets up MQConfig with the application and logs the
 * result of the callback. startActivity builds an MQIntentBuilder and launches the chat screen
 * from the given context. It adds an order-number message to send first when an order id is given.
 * For a logged-in user, it also attaches the nickname and user ID and picks a scheduled group from
 * the warehouse of the default address.
 */
package com.priririx.dapei.util

import android.content.Context
import com.priririx.dapei.common.DefaultAddressService
import com.priririx.dapei.common.UserModel
import com.priririx.dapei.helper.AppHelper
import com.meiqia.core.callback.OnInitCallback
import com.meiqia.meiqiasdk.util.MQConfig
import com.meiqia.meiqiasdk.util.MQIntentBuilder
import tech.pririnor.common.util.LogUtils

object MeiqiaUtils {

    fun init() {
        MQConfig.init(AppHelper.app,
                "YOUR_MEIQIA_APP_KEY",
                object : OnInitCallback {
                    override fun onSuccess(clientId: String) {
                        //美洽初始化成功
                        LogUtils.loge("美洽初始化成功。clientId: $clientId")
                    }

                    override fun onFailure(code: Int, message: String) {
                        //美洽初始化失败
                        LogUtils.loge("美洽初始化失败。code: $code, message: $message")
                    }
                })
    }

    fun startActivity(
        context: Context,
        orderId: String? = null
    ) {
        val builder = MQIntentBuilder(context)
        // A null, empty or whitespace-only orderId adds no message.
        if (!orderId.isNullOrBlank()) {
            builder.setPreSendTextMessage("订单编号：${orderId}")
        }
        if (UserModel.isLogin()) {
            // Only warehouse id 1 selects the first group. A missing address, a non-numeric id or
            // any other number falls through to the second group.
            val groupId = when (DefaultAddressService.defaultAddressLiveData.value?.warehouseId?.toIntOrNull()) {
                1 -> "2e7eff42823dd255b33ffb7c0d6783b8"
                else -> "b6fcdb7ac03296c56e0680adf9a85ecf"
            }
            builder.setClientInfo(HashMap<String?, String?>().apply {
                put("name", UserModel.nickName)
                put("comment", UserModel.userId)
            })
                    .setCustomizedId(UserModel.userId)
                    .setScheduledGroup(groupId)
                    .build()
        }
        // A user who is not logged in gets the intent without client info or a scheduled group.
        context.startActivity(builder.build())
    }
}
