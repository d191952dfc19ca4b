/*
 * Builds a WeChat webpage message with a JPEG thumbnail, sends it to a chat or to the timeline,
 * and returns whatever sendReq returns.
 */
package com.priririx.dapei.common

import android.graphics.Bitmap
import com.priririx.dapei.util.WxUtils
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import java.io.ByteArrayOutputStream

/**
 * 分享到微信：网页链接，会话或朋友圈
 */
object ShareUtils {

    /**
     * WeChat takes a thumbnail of at most 32 KB, so the bitmap is scaled down to 150 px first.
     */
    fun shareToWeChat(url: String, title: String, description: String, thumb: Bitmap, toTimeline: Boolean): Boolean {
        val message = WXMediaMessage(WXWebpageObject().apply { webpageUrl = url })
        message.title = title
        message.description = description
        // The height keeps the aspect ratio: a 400×300 bitmap becomes 150×112. coerceAtLeast(1)
        // avoids dividing by a zero width.
        val scaled = Bitmap.createScaledBitmap(thumb, 150, 150 * thumb.height / thumb.width.coerceAtLeast(1), true)
        message.thumbData = ByteArrayOutputStream().use {
            // JPEG at quality 80 keeps thumbData small.
            scaled.compress(Bitmap.CompressFormat.JPEG, 80, it)
            it.toByteArray()
        }
        val req = SendMessageToWX.Req()
        // The time suffix gives each request its own transaction string.
        req.transaction = "webpage" + System.currentTimeMillis()
        req.message = message
        req.scene = if (toTimeline) SendMessageToWX.Req.WXSceneTimeline else SendMessageToWX.Req.WXSceneSession
        return WxUtils.wxapi.sendReq(req)
    }
}
