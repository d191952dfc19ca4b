/*
 * Keeps a single one-way flag in the "nameCommonConfig" preferences: the getter reads false until
 * the setter has stored true, and no method here clears it again.
 */
package com.priririx.dapei.common

import android.content.Context

object CommonSpModel {
    fun getIsHideSelectAddressDialogInHomeFragment(context: Context):Boolean {
        val sharedPreferences =
            context.getSharedPreferences("nameCommonConfig", Context.MODE_PRIVATE)
        return sharedPreferences.getBoolean("keyHomeShowAddressSelect",false)
    }

    fun setHideSelectAddressDialogInHomeFragment(context: Context){
        val sharedPreferences =
            context.getSharedPreferences("nameCommonConfig", Context.MODE_PRIVATE)
        // apply writes in the background, so the flag is visible in memory at once even before it
        // reaches disk.
        sharedPreferences.edit().putBoolean("keyHomeShowAddressSelect",true).apply()
    }
}
