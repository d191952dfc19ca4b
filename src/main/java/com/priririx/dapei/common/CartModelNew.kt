/*
 * Keeps the app's shopping cart in one shared object: a goodsId-keyed map of CartGoodsDTO that
 * screens edit in place, plus the totals in cartInfo and the shop info. A server fetch rebuilds
 * that map and two snapshots: copies of what the server returned, and the local map as it was just
 * before. compareCartList diffs those two snapshots, and isCartChanged diffs the server snapshot
 * against the live map. Each edit recomputes the totals through updateCartInfo and then posts to
 * cartDataUpdateLiveData, which list rows observe. updateToServer sends the whole map and, on
 * success, takes a new server snapshot.
 */
package com.priririx.dapei.common

import android.view.View
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

import com.priririx.dapei.bean.dto.CartGoodsDTO
import com.priririx.dapei.bean.dto.CartInfoDTO
import com.priririx.dapei.bean.dto.CartInfoDTOV1
import com.priririx.dapei.bean.dto.CartListDTO
import com.priririx.dapei.bean.dto.CartShopInfoDTO
import com.priririx.dapei.bean.dto.GoodsDTO
import com.priririx.dapei.bean.dto.ShopInfoDTO
import com.priririx.dapei.constant.ApiAddress
import com.priririx.dapei.helper.ProductPriceHelper
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable

import java.math.BigDecimal
import java.math.RoundingMode

import tech.pririnor.common.bean.ResponseBean
import tech.pririnor.common.util.HttpUtils
import tech.pririnor.common.util.LogUtils

object CartModelNew {

    //从接口获取的商店信息
    var shopInfo: ShopInfoDTO? = null
        private set

    //从接口获取的购物车信息
    var cartInfo: CartInfoDTO = CartInfoDTO()
        private set

    //这里不要用不可变集合
    //goodsId : CartGoodsDTO
    val cartGoodsMap: MutableMap<String, CartGoodsDTO> = mutableMapOf()

    //暂存最新版的服务器的购物车信息情况，来用于跟本地缓存进行对比
    var lastServerCartList: MutableMap<String, CartGoodsDTO> = mutableMapOf()

    //暂存最新版的本地缓存的购物车信息情况，来用于跟服务器进行对比
    var lastLocalCartList: MutableMap<String, CartGoodsDTO> = mutableMapOf()

    /**
     * The value carries no meaning; only the dispatch does. notifyCartDataUpdate posts the same
     * value each time.
     */
    val cartDataUpdateLiveData = MutableLiveData<Long>()

    /**
     * Keeps a list row in step with cart updates, one observer a row view: the one it held for the
     * goods it showed before is removed first. The row's tag holds the observer.
     */
    fun observeCartUpdates(row: View, lifecycleOwner: LifecycleOwner, onUpdate: () -> Unit) {
        // Without this, a recycled row would keep its earlier observer, and onUpdate would also
        // fire for goods the row no longer shows.
        stopObservingCartUpdates(row)
        // The observer is bound to lifecycleOwner, so LiveData also drops it when that owner is
        // destroyed.
        row.tag = Observer<Long> { onUpdate() }.also { cartDataUpdateLiveData.observe(lifecycleOwner, it) }
    }

    /** Removes the row's observer, for a row that is recycled. */
    fun stopObservingCartUpdates(row: View) {
        (row.tag as? Observer<Long>)?.let { cartDataUpdateLiveData.removeObserver(it) }
    }


    /**
     * 购物车内容是否改变
     *
     * 这里是服务器的数据和本地数据进行比较（数量、数量和选中状态）
     */
    val isCartChanged: Boolean get() {
        // A size difference means goods were added or removed. With equal sizes, finding every
        // snapshot key in the live map proves the two key sets are the same, so the loop only
        // walks the snapshot.
        if (lastServerCartList.size != cartGoodsMap.size) {
            return true
        }

        lastServerCartList.entries.forEach { entry ->
            val oldGoodsData = cartGoodsMap[entry.key] ?: return true
            val newGoodsData = entry.value
            // Only quantity and checked state count as a change; price and stock differences do
            // not.
            if (newGoodsData.num != oldGoodsData.num) {
                return true
            }
            if (newGoodsData.active != oldGoodsData.active) {
                return true
            }
        }

        return false
    }

    /**
     * 获取服务器缓存的购物车内容
     */
    fun getCartListFromServer(): Observable<ResponseBean<CartListDTO>> {
        // The response is parsed in the V1 shape and then mapped into CartListDTO, so the storing
        // code below matches getCartListFromServerOld.
        val type = object : TypeToken<ResponseBean<CartInfoDTOV1>>() {}
        return HttpUtils.postU(ApiAddress.HOST_JAVA + "/api/app/cart/getCartInfo", type)
                .map { responseBean: ResponseBean<CartInfoDTOV1> ->
                                val cartInfoV1 =responseBean.data
                    //商品的 productId 作为购物车中的 goodsId
                    val cartGoodsList: List<CartGoodsDTO>? = cartInfoV1?.goods?.map {
                        // Positionally, the argument 2 fills the slot that
                        // parseGoodsInfoToCartGoodsInfo fills with isNewerLimit. Since setGoodsNum
                        // only checks for 1, goods loaded here are never treated as new-user
                        // items, and both limit slots receive the stock.
                        CartGoodsDTO(
                            "",
                            it.active,
                            it.productId,
                            it.sku,
                            it.name,
                            it.image,
                            it.price,
                            it.isVipPrice,
                            it.unit,
                            it.desc,
                            it.num,
                            it.stock,
                            "",
                            2,
                            it.stock,
                            it.stock,
                            it.isCoupon
                        )
                    }
                    val cartShopInfo = CartShopInfoDTO(cartGoodsList, cartInfoV1?.deliveryMinPrice)
                    // num sums the quantities of all goods, for example 2 + 3 = 5. numActive and
                    // the price come from the server, defaulting to 0 and "0.00" when missing.
                    val cartInfoDTO = CartInfoDTO(
                        cartGoodsList?.sumOf { it.num ?: 0 } ?: 0, cartInfoV1?.activeCount ?: 0,
                        cartInfoV1?.activeAmount ?: "0.00", "", "", ""
                    )
                    // The delivery minimum fills both the first and third fields, with "0" in
                    // between.
                    val shopInfoDTO = ShopInfoDTO(cartInfoV1?.deliveryMinPrice, "0", cartInfoV1?.deliveryMinPrice)
                    val cartListDTO = CartListDTO(mutableListOf(cartShopInfo) , listOf(), cartInfoDTO, shopInfoDTO)
                    // The server's code and message pass through unchanged, so a failure code
                    // reaches doOnNext and is skipped there.
                    ResponseBean(responseBean.code, responseBean.message, cartListDTO)
                }
                // The maps are read and edited by the screens on the main thread, so the answer is
                // stored there too; stored on the network thread, it could change cartGoodsMap while
                // CartPresenter iterates it.
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext{ responseBean: ResponseBean<CartListDTO> ->
                    if (responseBean.code != ResponseBean.SUCCESS) {
                        return@doOnNext
                    }
                    val data = responseBean.data ?: return@doOnNext

                    if (data.cartShopList == null) {
                        data.cartShopList = mutableListOf()
                    }

                    val cartShopList = data.cartShopList!!
                    // The placeholder shop keeps first() below from throwing on an empty list.
                    if (cartShopList.isEmpty()) {
                        //一个店铺的信息都没有
                        cartShopList.add(CartShopInfoDTO(listOf(), "0.0"))
                    }

                    // The local cart is saved before the map is cleared, so compareCartList can
                    // still see goods the user had before this refresh.
                    lastLocalCartList.clear()
                    lastLocalCartList.putAll(cartGoodsMap)

                    cartGoodsMap.clear()
                    // The server snapshot is rebuilt whole, so goods gone from the server leave it.
                    lastServerCartList.clear()
                    //仅需处理一个店铺的数据，多个店铺不需要处理
                    cartShopList.first().goodsList?.forEach { cartGoods ->
                        val key = cartGoods.goodsId ?: return@forEach
                        cartGoodsMap[key] = cartGoods
                        // The snapshot holds copies because setGoodsNum and setProductActive
                        // change map entries in place. Sharing the objects would make
                        // isCartChanged always report no change.
                        lastServerCartList[key] = cartGoods.copy()
                    }

                    //替换购物车信息和商店信息
                    data.cartInfo?.let { cartInfo = it }
                    data.shopInfo?.let { shopInfo = it }
                    // Listeners fire even when nothing differs from before the fetch.
                    notifyCartDataUpdate()
                }
    }

    /**
     * The same storing steps run against the older endpoint, which already returns CartListDTO.
     * There is no observeOn, so doOnNext runs on whatever thread the HttpUtils observable emits
     * on, and a null goodsList throws inside the stream.
     */
    fun getCartListFromServerOld(): Observable<ResponseBean<CartListDTO>> {
        val type = object : TypeToken<ResponseBean<CartListDTO>>() {}
        return HttpUtils.post("/checkout/cart/index", type)
                .doOnNext { responseBean ->
                    if (responseBean.code != ResponseBean.SUCCESS) {
                        return@doOnNext
                    }
                    val data = responseBean.data ?: return@doOnNext

                    if (data.cartShopList == null) {
                        data.cartShopList = mutableListOf()
                    }

                    val cartShopList = data.cartShopList!!
                    if (cartShopList.isEmpty()) {
                        //一个店铺的信息都没有
                        cartShopList.add(CartShopInfoDTO(listOf(), "0.0"))
                    }

                    lastLocalCartList.clear()
                    lastLocalCartList.putAll(cartGoodsMap)

                    cartGoodsMap.clear()
                    lastServerCartList.clear()
                    //仅需处理一个店铺的数据，多个店铺不需要处理
                    cartShopList.first().goodsList!!.forEach { cartGoods ->
                        val key = cartGoods.goodsId ?: return@forEach
                        cartGoodsMap[key] = cartGoods
                        lastServerCartList[key] = cartGoods.copy()
                    }
                    //替换购物车信息和商店信息
                    data.cartInfo?.let { cartInfo = it }
                    data.shopInfo?.let { shopInfo = it }
                    notifyCartDataUpdate()
                }
    }

    /**
     * 将本地缓存的购物车再跟服务器的购物车内容进行一次比较
     *
     * @return  被移除、库存减少或价格发生变化的商品的 id 集合
     */
    fun compareCartList(): HashSet<String> {
        // Example: local A (stock 5, price "9.90") and B; server A (stock 3). A is added for its
        // lower stock, and B for being missing. The checks run in order, and the first hit skips
        // the rest for that item.
        val changedGoodsIds = HashSet<String>()

        lastLocalCartList.entries.forEach { localGoods ->
            val serverGoods = lastServerCartList[localGoods.key]

            //如果本地缓存的购物车内容服务器端没有，则代表商品下架，只能被移除
            if (serverGoods == null) {
                changedGoodsIds.add(localGoods.key)
                return@forEach
            }

            //服务器端的商品库存小于本地缓存的库存
            if ((serverGoods.stock ?: 0) < (localGoods.value.stock ?: 0)) {
                changedGoodsIds.add(localGoods.key)
                return@forEach
            }

            //如果商品 id 还在，也没有库存变化，单单价格变化了，也加入集合
            if ((serverGoods.productPrice ?: "") != (localGoods.value.productPrice ?: "")) {
                changedGoodsIds.add(localGoods.key)
            }
        }
        return changedGoodsIds
    }

    fun updateToServer() : Observable<ResponseBean<JsonElement>>{
        if(!UserModel.isLogin()){
            // Without a login, no request is made; the caller gets a LOGIN_FAIL response at once.
            return Observable.just(ResponseBean(code = ResponseBean.LOGIN_FAIL,message = "未登录"))
        }
        val type = object : TypeToken<ResponseBean<JsonElement>>(){}
        val params = JsonObject()
        val cartArray = JsonArray()
        // The whole cart is sent each time, including unchecked goods with their active flag,
        // under the server's productId name for goodsId.
        for ((_, value) in cartGoodsMap) {
            val cartGoods = JsonObject()
            cartGoods.addProperty("productId", value.goodsId)
            cartGoods.addProperty("num", value.num)
            cartGoods.addProperty("sku", value.sku)
            cartGoods.addProperty("active", value.active)
            cartArray.add(cartGoods)
        }
        params.add("items", cartArray)
        return HttpUtils.postU(ApiAddress.HOST_JAVA + "/api/app/cart/cartUpdateAll",
                type,params)
            .doOnNext { responseBean ->
                if (responseBean.code == ResponseBean.SUCCESS) {
                    // On success, the snapshot becomes copies of the current map, so isCartChanged
                    // returns false until the next edit.
                    lastServerCartList.clear()
                    for ((key, value) in cartGoodsMap) {
                        lastServerCartList[key] = value.copy()
                    }
                }
            }
    }

    /**
     * 选择要购买的商品
     */
    fun setProductActive(goodsId: String, active: Boolean) {
        // Ids not in the cart are ignored.
        val cartGoods = cartGoodsMap[goodsId] ?: return
        // If the wanted state already holds, nothing is recomputed or posted.
        if ((cartGoods.active == CheckStatus.CHECKED.code) == active) {
            return
        }

        cartGoods.active = if (active) {
            CheckStatus.CHECKED.code
        } else {
            CheckStatus.UNCHECK.code
        }
        updateCartInfo()
        notifyCartDataUpdate()
    }

    fun setAllActive(active: Boolean) {
        // Every entry is set, and listeners are notified even when the cart is empty.
        cartGoodsMap.entries.forEach { entry ->
            entry.value.active = if (active) {
                CheckStatus.CHECKED.code
            } else {
                CheckStatus.UNCHECK.code
            }
        }
        updateCartInfo()
        notifyCartDataUpdate()
    }

    /**
     * 增加购物车数量
     */
    fun setGoodsNum(num: Int, goodsDTO: GoodsDTO) {
        // The goods is rebuilt as a new, checked CartGoodsDTO. If the cart already holds this
        // goodsId, setGoodsNum replaces that entry with the new object, so an unchecked item
        // becomes checked.
        val cartGoods = parseGoodsInfoToCartGoodsInfo(num, goodsDTO)
        setGoodsNum(num, cartGoods)
    }

    /**
     * 增减购物车数量，根据商品 id 处理，只适用于购物车中已经存在的商品
     * 购物车中不存在的商品，需要用另一个定义好的该函数进行处理
     */
    fun setGoodsNum(num: Int, goodsId: String) {
        val cartGoodsInfo = cartGoodsMap[goodsId]
        if (cartGoodsInfo == null) {
            LogUtils.logw("setGoodsNum：cartGoodsMap 中未保存此 goodsId")
            return
        }
        setGoodsNum(num, cartGoodsInfo)
    }

    fun setGoodsNum(num: Int, cartGoods: CartGoodsDTO) {
        // When not logged in, quantity changes are silently dropped.
        if (!UserModel.isLogin()) {
            return
        }
        if (num < 0) {
            throw IllegalArgumentException("修改的购物车数量不能为负数")
        }

        val goodsId = cartGoods.goodsId ?: return

        // Zero removes the goods. It clears newerGoodsId whenever the goods is flagged new-user,
        // whichever id was stored.
        if (num == 0) {
            if (cartGoods.isNewerLimit == 1) {
                newerGoodsId = null
            }
            cartGoodsMap.remove(goodsId)
            updateCartInfo()
            notifyCartDataUpdate()
            return
        }

        // Example: with newerGoodsId = "A", setGoodsNum(1, new-user B) changes nothing, while
        // setGoodsNum(2, A) updates A.
        if (cartGoods.isNewerLimit == 1) {
            if (newerGoodsId != null) {
                //新人专享商品件数不能为 0 的情况下，购物车中只能存在一个商品
                if (newerGoodsId != goodsId) {
                    return
                }
                if (num == 0) {
                    newerGoodsId = null
                }
            } else {
                //只有增加数量时才将此商品记为购物车中的新人专享商品
                if (num > 0) {
                    newerGoodsId = goodsId
                }
            }
        }
        // num is written on the object itself, so when cartGoods came from the map, the entry
        // changes in place.
        cartGoods.num = num
        cartGoodsMap[goodsId] = cartGoods
        updateCartInfo()
        notifyCartDataUpdate()
    }

    /**
     * 从购物车中移除商品
     */
    fun removeProduct(productId: String) {
        if (!cartGoodsMap.containsKey(productId)) {
            return
        }
        // If the removed goods held the new-user slot, the slot is freed so another new-user item
        // can be added.
        if (newerGoodsId == productId) {
            newerGoodsId = null
        }
        cartGoodsMap.remove(productId)
        updateCartInfo()
        notifyCartDataUpdate()
    }

    /**
     * 移除所有商品
     */
    fun removeAll() {
        newerGoodsId = null
        cartGoodsMap.clear()
        updateCartInfo()
        notifyCartDataUpdate()
    }

    /**
     * getPrice("10.00", "8.50") gives "8.50". A null, empty, "0" or "0.00" special price falls
     * back to price, but "0.0" would still be returned as the special price.
     */
    fun getPrice(price: String, specialPrice: String?): String {
        return if (!specialPrice.isNullOrEmpty() && specialPrice != "0" && specialPrice != "0.00") {
            specialPrice
        } else {
            price
        }
    }

    private fun parseGoodsInfoToCartGoodsInfo(num: Int, goodsDTO: GoodsDTO): CartGoodsDTO {
        val price = ProductPriceHelper.getPrice(goodsDTO.price, goodsDTO.specialPrice, goodsDTO.vipPrice)
        // A blank sku falls back to the default spec's sku, which may be null.
        val sku = if (goodsDTO.sku.isNullOrBlank()) goodsDTO.default_spec?.sku else goodsDTO.sku
        // The VIP flag is 1 only when vipPrice is neither null nor "0.00" and vipExpireTime lies
        // after now; a null expiry counts as 0, which always yields 0. A stock of 0 sets the fixed
        // out-of-stock label.
        return CartGoodsDTO(
            "",
            CheckStatus.CHECKED.code,
            goodsDTO.goodsId,
            sku,
            goodsDTO.name,
            goodsDTO.image,
            price,
            if (goodsDTO.vipPrice == null || goodsDTO.vipPrice == "0.00" || (UserModel.vipExpireTime
                            ?: 0L) <= System.currentTimeMillis()) 0 else 1,
            goodsDTO.unit,
            goodsDTO.desc,
            num,
            goodsDTO.stock,
            if(goodsDTO.stock==0)"补货中" else "" ,
            goodsDTO.isNewerLimit,
            goodsDTO.newerLimitNumber,
            goodsDTO.limitNumber
        )
    }

    /**
     * These codes are what CartGoodsDTO.active holds; any other value counts as unchecked in
     * updateCartInfo.
     */
    enum class CheckStatus(val code: Int, val des: String) {
        UNCHECK(0, "未选中"),
        CHECKED(1, "选中")
    }

    /**
     * 根据购物车中的商品重新计算总数量、选中商品数量和选中商品总价
     */
    private fun updateCartInfo() {
        // Prices are summed as BigDecimal parsed from strings, which avoids binary floating-point
        // error; a non-numeric price string throws NumberFormatException.
        var checkoutTotalPrice = BigDecimal("0.00")
        var checkoutTotalNum = 0
        var checkoutActiveNum = 0

        //累计总数量以及选中商品的数量和价格
        cartGoodsMap.entries.forEach { entry ->
            val cartGoodsItem = entry.value
            val isChecked = cartGoodsItem.active == CheckStatus.CHECKED.code
            // The total quantity counts every goods, checked or not.
            checkoutTotalNum += cartGoodsItem.num ?: 0

            if (!isChecked) {
                return@forEach
            }

            checkoutActiveNum += cartGoodsItem.num ?: 0
            // Example: checked "9.90" × 2 plus "5.00" × 1 gives 24.80. An unchecked item adds only
            // to num.
            val price = BigDecimal(cartGoodsItem.productPrice ?: "0.00")
                    .multiply(

                            BigDecimal(cartGoodsItem.num ?: 0)
                    )
            checkoutTotalPrice = checkoutTotalPrice.add(price)
        }

        // The price is rounded half-even to two places, so 0.125 becomes "0.12". The three fields
        // are overwritten on the shared cartInfo object.
        cartInfo.price = checkoutTotalPrice.setScale(2, RoundingMode.HALF_EVEN).toString()
        cartInfo.num = checkoutTotalNum
        cartInfo.numActive = checkoutActiveNum
    }

    fun getGoodsNum(goodsId: String): Int {
        // Callers that are not logged in always see 0, even if the map holds goods.
        if (!UserModel.isLogin()) {
            return 0
        }
        return cartGoodsMap[goodsId]?.num ?: 0
    }

    fun getGuessLike(): Observable<ResponseBean<List<GoodsDTO>>> {
        val type = object : TypeToken<ResponseBean<List<GoodsDTO>>>() {}
        return HttpUtils.post("/checkout/cart/guess-you-like", type)
                .doOnNext {
                    it.data?.forEach { goodsDTO ->
                        goodsDTO.sku = goodsDTO.default_spec?.sku
                    }
                }
    }

    private fun notifyCartDataUpdate() {
        // The value starts null and only 1L is ever posted, so it stays 1L. Observers still fire
        // because LiveData dispatches every set value, even an equal one. postValue may merge
        // several quick posts into one dispatch on the main thread.
        val lastData = cartDataUpdateLiveData.value
        cartDataUpdateLiveData.postValue(lastData ?: 1L)
    }


    /**
     * Holds the id of the single new-user item in the cart. removeAll, removeProduct and a zero
     * quantity clear it.
     */
    var newerGoodsId: String? = null

}
