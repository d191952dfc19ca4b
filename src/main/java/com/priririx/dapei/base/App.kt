/*
 * Sets up app-wide state at startup. It reads the stored token through UserModel and initialises
 * Retrofit with the API host plus token and warehouse-id interceptors. Then, in a coroutine, it
 * fetches the UUID and registers the default pull-to-refresh header and footer.
 */
package com.priririx.dapei.base

import com.priririx.dapei.common.UserModel
import com.priririx.dapei.constant.ApiAddress
import com.priririx.dapei.helper.RequestAddTokenInterceptor
import com.priririx.dapei.helper.RequestAddWarehouseIdInterceptor
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.footer.ClassicsFooter
import com.scwang.smartrefresh.layout.header.ClassicsHeader
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import tech.pririnor.common.base.BaseApplication
import tech.pririnor.common.util.RetrofitUtils

/**
 * 全局类
 */
class App : BaseApplication() {

    override fun onCreate() {
        // Base application setup runs before any of this app's own initialisation.
        super.onCreate()

        //获取token
        UserModel.getToken(this)

        //初始化Retrofit
        RetrofitUtils.initRetrofit(
            ApiAddress.HOST, RequestAddTokenInterceptor(),
            RequestAddWarehouseIdInterceptor()
        )

        // GlobalScope uses the default background dispatcher, so onCreate returns without waiting,
        // and the refresh defaults are set only after getUUID finishes.
        GlobalScope.launch {
            //获取uuid
            RetrofitUtils.getUUID(this@App)

            //初始化下拉刷新
            initRefreshLayout()
        }
    }

    /**
     * 初始化下拉刷新
     */
    private fun initRefreshLayout() {

        //设置全局的默认Header
        SmartRefreshLayout.setDefaultRefreshHeaderCreator { context, _ ->
            ClassicsHeader(context).setTextSizeTitle(14f)
        }

        //设置全局的默认Footer
        SmartRefreshLayout.setDefaultRefreshFooterCreator { context, _ ->
            ClassicsFooter(context).setDrawableSize(20f).setTextSizeTitle(14f)
        }
    }
}
