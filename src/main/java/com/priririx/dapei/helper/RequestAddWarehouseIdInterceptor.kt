/*
 * OkHttp interceptor that tags requests with the warehouse id of the default delivery address, and
 * sends them unchanged when there is no address or the id is blank.
 */
package com.priririx.dapei.helper

import com.priririx.dapei.common.DefaultAddressService
import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Response

class RequestAddWarehouseIdInterceptor : Interceptor {

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()
        val address = DefaultAddressService.get()
        // A null address also lands here, because isNullOrBlank is true for a null id.
        return if (address?.warehouseId.isNullOrBlank()) {
            // 无默认收货地址，不需要加请求头
            chain.proceed(originalRequest)
        } else {
            // Address is non-null in this branch; the same id is sent under two header names.
            chain.proceed(originalRequest.newBuilder()
                .addHeader("warehouse-id", address?.warehouseId!!)
                .addHeader("warehouseId", address.warehouseId)
                .build())
        }
    }
}
