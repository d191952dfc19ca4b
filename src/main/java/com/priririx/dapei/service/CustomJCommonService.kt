package com.priririx.dapei.service

import cn.jpush.android.service.JCommonService

/**
 * JCommonService是继承自Service的一个抽象类，用于定制特定的服务
 * 继承JCommonService必须要在AndroidManifest.xml文件中注册该类
 */
class CustomJCommonService: JCommonService()
