/*
 * Defines the server host and the relative endpoint paths used by the app's requests. The host is
 * fixed once, when the object first loads, from the dapei.host system property or a built-in
 * fallback, and it is exposed under two names. Each endpoint is a compile-time constant path
 * starting with "/", which callers such as ThirdPartyModel pass straight to RetrofitUtils. The
 * paths take two shapes: short module/controller/action routes and longer /api/app/... routes. A
 * few names share one path, as BIND_WECHAT and WECHAT_BIND do.
 */
package com.priririx.dapei.constant

/**
 * HOST_SETTING is read in the object's initializer, so dapei.host must be set before anything
 * first touches a non-const member. Setting the property later leaves HOST unchanged for the life
 * of the process. The const paths are inlined at compile time, so reading them does not trigger
 * that initialization.
 */
object ApiAddress {

    //正式服
    private const val HOST_PROD = "https://api0.mall.example"

    //预发布版
    private const val HOST_ONLINE = "https://server.mall.example"

    //测试服务器
    private const val HOST_TEST = "https://server.test.example"
    private const val HOST_BACK = "https://test.mall.example" //新测试服务器

    //开发服务器
    private const val HOST_DEV = "http://203.0.113.10:20020"

    /**
     * Both take one value: the system property "dapei.host" (e.g. http://127.0.0.1:18080, the
     * backend replacement in stubs/server), or HOST_ONLINE when it is unset; the other hosts take
     * effect only by editing these lines.
     */
    private val HOST_SETTING: String = System.getProperty("dapei.host") ?: HOST_ONLINE

    /**
     * HOST_JAVA and HOST always hold the same string. Using one or the other makes no difference
     * to where a request goes, and changing HOST_SETTING moves both.
     */
    val HOST_JAVA = HOST_SETTING

    /**
     * Neither host is const, because HOST_SETTING is computed at run time. They cannot be used in
     * annotations or other compile-time contexts, unlike the path constants.
     */
    val HOST = HOST_SETTING


    /**
     * 短信验证码发送接口
     */
    const val SEND_SMS = "/sms/send/index"

    /**
     * 登录接口
     */
    const val LOGIN = "/customer/login/sms"

    /**
     * 根据经纬度获取仓库
     */
    const val GET_MAP_AREA = "/warehouse/info/list"

    /**
     * 获取首页广告活动图
     */
    const val ACTIVITY = "/home/activity/index"

    /**
     * 首页-推荐页面
     */
    const val HOME_RECOMMEND_DATA = "/home/rec/index"

    /**
     * 首页-推荐-商品数据
     */
    const val HOME_RECOMMEND_PRODUCT_DATA = "/home/rec/product-list"

    /**
     * 首页-头条页面
     */
    const val HOME_HOT = "/home/hot/index"

    /**
     * 首页-捡漏页面
     */
    const val HOME_SPECIAL = "/home/special/index"

    /**
     * 首页-新品上市
     */
    const val HOME_NEW = "/home/new/index"

    /**
     * 获取新人礼包
     */
    const val NEWER_GIFT = "/home/rec/gift-pack"

    //----------------------------------购物车------------------------------------------

    /**
     * 购物车列表
     */
    const val CART_LIST = "/checkout/cart/index"

    /**
     * 购物车 请求单个商品信息
     */
    const val CART_INFO = "/api/app/cart/getCartInfo"

    /**
     * 向服务器添加商品
     */
    const val CART_ADD = "/checkout/cart/add"

    /**
     * 向服务器同步商品数量
     */
    const val CART_SYNC = "/checkout/cart/sync"

    /**
     * 向服务器新增或者减少购物车中productId的商品数量
     */
    const val CART_UPDATE = "/checkout/cart/update"


    /**
     * 向服务器批量更新购物车中商品数量
     */
    const val CART_UPDATE_ALL = "/api/app/cart/cartUpdateAll"

    /**
     * 向服务器选中或取消选中 CartIds
     */
    const val CART_SELECT_ONE = "/checkout/cart/select-one"

    /**
     * 向服务器全选/取消全选购物车CartIds
     */
    const val CART_SELECT_ALL = "/checkout/cart/select-all"

    /**
     * 向服务器删除购物车CartIds
     */
    const val CART_REMOVE = "/checkout/cart/remove"

    /**
     * 向服务器清空或者删除购物车
     */
    const val CART_REMOVE_ALL = "/checkout/cart/remove-all"

    /**
     * 猜你喜欢
     */
    const val GUESS_YOU_LIKE = "/checkout/cart/guess-you-like"

    //--------------------------------------------------------------------------

    /**
     * 商品分类
     */
    const val CATEGORY = "/product/category/index"

    /**
     * 提交反馈
     */
    const val FEEDBACK = "/customer/feedback/save"

    /**
     * 商品分类对应的商品
     */
    const val CATEGORY_GOODS = "/product/category/product"

    /**
     * 商品详情
     */
    const val GOODS_DETAILS = "/product/details/index"

    /**
     * 商品列表
     */
    const val CATEGORY_LIST = "/product/category/list"

    /**
     * 热搜词
     */
    const val SEARCH_HOT_KEY = "/search/hot/index"

    /**
     * 搜索页面
     */
    const val SEARCH = "/search/index/index"

    /**
     * 活动页面
     */
    const val DISCOUNT = "/sales/coupon/index"

    /**
     * 我的优惠券
     */
    const val DISCOUNT_LIST = "/customer/coupon/index"

    /**
     * 我的页面
     */
    const val ACCOUNT = "/api/app/customer/getMinePageVo"

    /**
     * 修改、绑定、解绑手机
     */
    const val CHANGE_PHONE = "/customer/account/replace-mobile"


    /**
     * 账户管理
     */
    const val ACCOUNT_SAVE = "/customer/account/account-security"

    /**
     * 收货地址读取
     */
    const val ADDRESS = "/customer/address/index"

    /**
     * 收货地址保存--编辑或创建
     */
    const val ADDRESS_SAVE = "/customer/address/save"

    /**
     * 收货地址删除
     */
    const val ADDRESS_REMOVE = "/customer/address/remove"

    /**
     * 订单列表
     */
    const val ORDER_LIST = "/customer/order/index"


    /**
     * 下单结算界面
     */
    const val ORDER_SETTLEMENT = "/checkout/order/settlement"

    /**
     * 确定订单下单按钮
     */
    const val ORDER_SUBMIT = "/checkout/order/submit"

    /**
     * 取消一个订单
     */
    const val ORDER_CANCEL = "/checkout/order/cancel"

    /**
     * 客户确认收货下订单
     */
    const val ORDER_CONFIRM = "/checkout/order/confirm"

    /**
     * 客户在选完货后，点击去支付，更新支付类型和支付状态，
     * 并返回支付需要的信息给客户端来继续操作支付功能
     */
    const val ORDER_PAY = "/payment/order/pay"

    /**
     * 再次购买
     */
    const val ORDER_BUY_AGAIN = "/customer/order/re-order"


    /**
     * 订单详情
     */
    const val ORDER_INFO = "/customer/order/info"

    /**
     * 客户提交退货/售后接口
     */
    const val ORDER_RETURN = "/checkout/order/returns"

    /**
     * 取消退货/售后申请
     */
    const val ORDER_RETURN_CANCEL = "/checkout/order/returns-cancel"

    /**
     * 退货/售后详情
     */
    const val ORDER_RETURN_DETAILS = "/checkout/order/returns-info"

    /**
     * 收藏/常购商品
     */
    const val FAVORITE_LIST = "/customer/account/shopping-history"

    /**
     * 首页-发现页面
     */
    const val FIND = "/home/discover/index"


    /**
     * 检查版本号
     */
    const val APP_VERSION = "/version/index/info"

    /**
     * 广告信息
     */
    const val AD_INFO = "/ad/info/account"

    //---------------------------------------------------------------

    /**
     *微信登录--兑换access-token接口
     */
    const val WECHAT_LOGIN = "/customer/login/wechat-login"

    /**
     *绑定微信
     */
    const val BIND_WECHAT = "/customer/account/third-party-bind"

    /**
     *解绑微信
     */
    const val UNBIND_WECHAT = "/customer/account/third-party-unbind"

    /**
     * 微信登录--绑定手机账户接口
     */
    const val WECHAT_BIND = "/customer/account/third-party-bind"

    /**
     * 微信登录--绑定后登录，接口
     */
    const val WECHAT_BIND_LOGIN = "/customer/login/third-party"

    /**
     * 上传uuid
     */
    const val UPLOAD_UUID = "/customer/account/upload-uuid"

    /**
     * 封面页接口
     */
    const val AD_SPLASH = "/api/app/ad/getSplash"

    /**
     * 支付方式配置
     */
    const val GET_PAYMENT_METHOD = "/api/app/order/getPaymentMethods"

    /**
     * 支付详情
     */
    const val GET_PAYMENT_INFO = "/api/app/order/getPaymentInfo"

    /**
     * 首页切换
     */
    const val HOME_TAB_CONFIG = "/api/app/page/getHomeTabConfig"

    /**
     * 购物车结算
     */
    const val SETTLEMENT = "/api/app/settlement/settlement"

    /**
     * 提交订单2
     */
    const val SUBMIT = "/api/app/order/submitAppOrder"

    /**
     * 会员卡
     */
    const val VIP_CARDS = "/api/app/vip/cards"
    /**
     * This path sits beside VIP_CARDS under the same /api/app/vip prefix.
     */
    const val VIP_SUBMIT = "/api/app/vip/submit"

    /**
     * 分享
     */
    const val SHARE_METHODS = "/api/app/share/methods"

    /**
     * 拼团列表
     */
    const val GROUP_BUY_INFOS = "/api/app/groupBuy/getGroupBuyInfos"

}
