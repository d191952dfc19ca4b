/*
 * Loads and stores warehouse-area data for one district, identified by its adCode. On first run,
 * copyAssetToLocalStore copies bundled asset data into a warehouseArea folder in the app's private
 * files directory. The server fetch reshapes the raw list into a WarehouseAreaDTO. The cache
 * methods read and write one JSON file per adCode in that same folder. The fetch and the cache
 * read return single-item Observables of ResponseBean, and the cache read and the cache write both
 * run on the io scheduler.
 */
package com.priririx.dapei.model

import android.content.Context
import com.priririx.dapei.bean.dto.PhpWarehouseAreaListDTO
import com.priririx.dapei.bean.dto.PointBean
import com.priririx.dapei.bean.dto.WarehouseAreaDTO
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers
import java.io.File
import tech.pririnor.common.bean.ResponseBean
import tech.pririnor.common.util.FileIOUtils
import tech.pririnor.common.util.GsonUtils
import tech.pririnor.common.util.HttpUtils
import tech.pririnor.common.util.ResourceUtils
import tech.pririnor.common.util.Utils

class WarehouseAreaModel {

    //项目路径：warehouseArea/...
    private val warehouseAreaFileDirPath = "warehouseArea"

    /**
     * 将基础数据缓存文件存放至私有存储空间
     */
    fun copyAssetToLocalStore(): Boolean {
        // Builds the same folder path that the cache methods reach through context.filesDir.
        val warehouseAreaFilePath = Utils.getApp().filesDir.absolutePath + "/${warehouseAreaFileDirPath}"
        val warehouseAreaFile = File(warehouseAreaFilePath)
        // Returns true only when the folder was missing and the copy was started, so existing
        // cache files are never overwritten by the assets.
        return if (!warehouseAreaFile.exists()) {
            ResourceUtils.copyFileFromAssets(warehouseAreaFileDirPath, warehouseAreaFilePath)
            true
        } else false
    }

    /**
     * 从服务器获取仓库分区信息
     */
    fun getWarehouseAreaByDistrictFromServer(
        adCode: String,
        versionCode: Long
    ): Observable<ResponseBean<WarehouseAreaDTO>> {
        // The request body is a JSON object carrying the client's version_code and the district
        // adCode.
        val params = JsonObject()
        params.addProperty("version_code", versionCode)
        params.addProperty("adCode", adCode)
        return HttpUtils.post(
            url = "/warehouse/info/list",
            typeToken = object : TypeToken<ResponseBean<PhpWarehouseAreaListDTO>>() {},
            data = params
        ).map {
            // The code and message are carried over from the raw response, while data is rebuilt
            // in the DTO shape.
            val response = ResponseBean<WarehouseAreaDTO>(it.code, it.message)
            val warehouseAreaDTO = WarehouseAreaDTO()
            // The version is copied before the empty check, so an empty result still reports the
            // server's version.
            warehouseAreaDTO.versionCode = it.data?.versionCode
            // A null or empty list returns a DTO with only versionCode set, leaving districtInfo
            // and warehouseList unset.
            if (it.data?.list.isNullOrEmpty()) {
                response.data = warehouseAreaDTO
                return@map response
            }
            // This is reached only with a non-empty list, so data and list are non-null here.
            it.data!!.apply {
                warehouseAreaDTO.districtInfo =
                    WarehouseAreaDTO.DistrictInfo().apply {
                        // The district name and area code come from the first list entry only.
                        name = list?.first()?.name
                        code = list?.first()?.district_info?.area_info?.area_code
                    }
                warehouseAreaDTO.warehouseList = mutableListOf<WarehouseAreaDTO.WarehouseInfo>().apply {
                    list!!.forEach {
                        this.add(WarehouseAreaDTO.WarehouseInfo().apply {
                            name = it.name
                            // A missing coordinate becomes 0.0. For example, lat null and lon
                            // 116.4 give PointBean(0.0, 116.4).
                            location = PointBean(it.lat ?: 0.0, it.lon ?: 0.0)
                            area = it.area
                            id = it.id
                        })
                    }
                }
            }
            return@map response.apply { data = warehouseAreaDTO }
        }
    }

    /**
     * 获取本地仓库分区信息 - 忽略实现
     */
    fun getLocalWarehouseAreaByDistrict(adCode: String): Observable<ResponseBean<WarehouseAreaDTO>> {
        val warehouseAreaDTO = WarehouseAreaDTO()
        // The result is always a success with versionCode 0 and no district or warehouses, and
        // adCode is not read.
        warehouseAreaDTO.versionCode = 0
        return Observable.just(ResponseBean(ResponseBean.SUCCESS, "", warehouseAreaDTO))
    }

    /**
     * 从本地缓存获取仓库分区信息
     */
    fun getWarehouseAreaByDistrictFromLocalCache(
        context: Context,
        adCode: String
    ): Observable<ResponseBean<WarehouseAreaDTO>> {
        // This folder check runs on the calling thread, and a missing folder returns an error
        // response at once.
        val warehouseAreaFileDir = File(context.filesDir, warehouseAreaFileDirPath)
        return if (warehouseAreaFileDir.exists()) {
            // Each failing step throws, and onErrorReturn turns its message into an ERROR
            // response, so subscribers always get exactly one ResponseBean and never an error.
            Observable.just(adCode)
                .subscribeOn(Schedulers.io())
                .map { File(warehouseAreaFileDir, "") }
                .doOnNext { if (!it.exists()) throw Exception("缓存文件夹不存在") }
                .map { File(it, "${adCode}.txt") }
                .doOnNext { if (!it.exists() || !it.isFile) throw Exception("缓存文件不存在") }
                .map { FileIOUtils.readFile2String(it) }
                .map {
                    // A blank file is treated the same as a missing one.
                    if (it.isNullOrBlank()) throw Exception("缓存不存在")
                    it
                }
                .map { warehouseAreaString ->
                    GsonUtils.format(warehouseAreaString, WarehouseAreaDTO::class.java)
                        ?: throw Exception("缓存解析失败")
                }
                .map { ResponseBean(ResponseBean.SUCCESS, "查询成功", it) }
                .onErrorReturn { ResponseBean(ResponseBean.ERROR, it.message) }
        } else {
            Observable.just(ResponseBean(ResponseBean.ERROR, "缓存不存在"))
        }
    }

    /**
     * 将仓库分区信息存储至本地缓存
     */
    fun saveWarehouseAreaByDistrictToLocalCache(context: Context, adCode: String, warehouseAreaDTO: WarehouseAreaDTO) {
        // The write is started here and finishes on an io thread after this method returns, with
        // no result reported to the caller. The file holds the DTO as GsonUtils JSON, the same
        // form the cache reader parses.
        Observable.just(context)
            .subscribeOn(Schedulers.io())
            .map { File(context.filesDir, warehouseAreaFileDirPath) }
            .map { File(it, "") }
            .map { File(it, "${adCode}.txt") }
            .subscribe { warehouseAreaFile ->
                FileIOUtils.writeFileFromString(warehouseAreaFile, GsonUtils.toJson(warehouseAreaDTO))
            }
    }
}
