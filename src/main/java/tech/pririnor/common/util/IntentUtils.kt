package tech.pririnor.common.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri

/**
 * 意图工具
 */
object IntentUtils {

    /**
     * 打开拨号界面并填入号码；不直接拨出，因此无需 CALL_PHONE 权限
     */
    fun call(context: Context, phoneNumber: String) {
        val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phoneNumber"))
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }
}
