/*
 * Gives the device's ANDROID_ID, read through the application's content resolver.
 */
package com.priririx.dapei.common

import android.annotation.SuppressLint
import android.provider.Settings

import com.priririx.dapei.helper.AppHelper

object DeviceUtils {
    /**
     * Lint flags reading this hardware-bound identifier, and this annotation silences that
     * warning.
     */
    @SuppressLint("HardwareIds")
    fun getDeviceId(): String {
        return Settings.Secure.getString(
            AppHelper.app.contentResolver,
            Settings.Secure.ANDROID_ID
        )
    }
}
