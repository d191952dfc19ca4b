/*
 * Keeps the current session in one process-wide object. The token lives in memory and is mirrored
 * to the USER preferences file, while the other profile fields live only in memory. saveToken and
 * clearToken both set the token, reset uploadUUidStatus, post to tokenLiveData, write to
 * preferences and post an OrderStatusChangeEvent. getToken reloads the stored token when the copy
 * in memory is empty. isLogin() without a Context checks only memory, so after a process restart
 * it reads false until getToken has run.
 */
package com.priririx.dapei.common

import android.annotation.SuppressLint
import android.content.Context

import androidx.lifecycle.MutableLiveData

import com.priririx.dapei.constant.SPConst
import com.priririx.dapei.event.OrderStatusChangeEvent

import tech.pririnor.common.extension.edit
import tech.pririnor.common.util.EventBusUtils

@SuppressLint("CommitPrefEdits")
object UserModel {
    var token: String
        private set
    var userId: String
        private set

    var isNewer: Boolean = true
    var vipExpireTime: Long? = null

    /**
     * A null vipExpireTime counts as 0 and so is not VIP. The value is compared with epoch
     * milliseconds, and equal counts as VIP.
     */
    val isVip get() = System.currentTimeMillis() <= (vipExpireTime ?: 0L)
    var inviteCode: String = ""
    var nickName: String = ""

    var uploadUUidStatus: Int = 0

    val tokenLiveData = MutableLiveData<String>()

    init {
        token = ""
        userId = ""
    }

    fun isLogin() = token.isNotEmpty()
    fun isLogin(context: Context): Boolean {
        return getToken(context).isNotEmpty()
    }

    fun clearToken(context: Context) {
        uploadUUidStatus = 0
        tokenLiveData.postValue("")
        token = ""
        val sp = context.getSharedPreferences(SPConst.USER, Context.MODE_PRIVATE)
        sp.edit().putString(SPConst.TOKEN, "").apply()
        EventBusUtils.post(OrderStatusChangeEvent())
    }

    fun saveToken(context: Context, token: String) {
        tokenLiveData.postValue(token)
        this.token = token
        uploadUUidStatus = 0

        val sp = context.getSharedPreferences(SPConst.USER, Context.MODE_PRIVATE)
        sp.edit { putString(SPConst.TOKEN, token) }
        DefaultAddressService.delete(context)
        EventBusUtils.post(OrderStatusChangeEvent())
    }

    fun getToken(context: Context): String {
        if (token.isEmpty()) {
            val sp = context.getSharedPreferences(SPConst.USER, Context.MODE_PRIVATE)
            // A missing key returns the "" default. The value read is cached in token, so later
            // calls skip the preferences read.
            token = sp.getString(SPConst.TOKEN, "")!!
        }
        return token
    }

    fun cacheUserId(id: String) {
        if (token.isEmpty()) return
        userId = id
    }
}
