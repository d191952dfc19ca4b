/*
 * Names the SharedPreferences files and the keys inside them that hold cached app state. Lookups
 * match the exact string, so changing a value after release leaves data saved under the old string
 * unread.
 */
package com.priririx.dapei.constant

/**
 * 缓存数据KEY管理类
 */
object SPConst {

    //缓存定位弹框状态，是否已弹，true为已弹
    const val IS_PROMPT_LOCATION = "isLocationPrompt"
    const val SEARCH = "search"
    const val SEARCH_HISTORY = "search_history"

    //-------------------------------------------------------------------------

    //收货地址
    const val NAME_ADDRESS = "address"

    //----------------------------------------------------------------
    // 封面页
    const val NAME_SPLASH_AD = "splashAd"
    const val KEY_SPLASH_AD_CONFIG = "keySplashAdConfig"

    // 最后展示的广告id
    const val KEY_LAST_SHOW_SPLASH_AD = "keyLastShowSplashAdId"

    //----------------------------------------------------------------
    // 当前下单仓库
    const val NAME_WAREHOUSE = "warehouse"

    //----------------------------------------------------------------
    // 默认地址
    const val KEY_DEFAULT_ADDRESS = "defaultAddress"
    //----------------------------------------------------------------
    /**
     * 公共配置
     */
    const val NAME_COMMON_CONFIG = "nameCommonConfig"

    //---------------------------------------------------------------------------

    //是否首页展示地址选择框
    const val KEY_HOME_SHOW_ADDRESS_SELECT = "keyHomeShowAddressSelect"

    //是否复制过一次，复制过一次就不再复制
    const val KEY_IS_COPY = "isCopy"

    const val SETTING = "setting"
    /**
     * UserModel opens the USER file and keeps the token under TOKEN. clearToken writes an empty
     * string there rather than removing the key.
     */
    const val USER = "user"
    const val TOKEN = "token"
}
