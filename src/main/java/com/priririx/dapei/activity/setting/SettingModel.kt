/*
 * Keeps the location-prompt flag in the private "setting" shared preferences under the key
 * "isLocationPrompt".
 */
package com.priririx.dapei.activity.setting

import android.content.Context
import tech.pririnor.common.extension.edit

class SettingModel : SettingContract.Model {
    override fun setPromptLocation(
        context: Context,
        isPrompt: Boolean
    ) {
        val preferences = context.getSharedPreferences("setting", Context.MODE_PRIVATE)
        preferences.edit { it.putBoolean("isLocationPrompt", isPrompt) }
    }

    override fun getPromptLocation(context: Context): Boolean {
        val preferences = context.getSharedPreferences("setting", Context.MODE_PRIVATE)
        // Defaults to true when nothing is stored, so prompting stays on until the user turns it
        // off.
        return preferences.getBoolean("isLocationPrompt", true)
    }
}
