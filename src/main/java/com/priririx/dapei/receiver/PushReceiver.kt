package com.priririx.dapei.receiver

import cn.jpush.android.service.JPushMessageReceiver

/**
 * 接收来自 JPush 的消息: 需要注册才能接收
 */
class PushReceiver: JPushMessageReceiver()
