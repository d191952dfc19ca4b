package tech.pririnor.common.util

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context

/**
 * 剪贴板工具
 */
object ClipboardUtils {

    /**
     * 复制文本到剪贴板
     */
    fun clip(context: Context, text: CharSequence?) {
        val clipboardManager = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager ?: return
        clipboardManager.setPrimaryClip(ClipData.newPlainText("text", text))
    }
}
