package com.priririx.dapei.constant

/**
 * Activity 传输变量统一管理
 */
object BundleConst {

    //数据
    const val DATA = "data"

    //网络请求是否成功
    const val IS_SUCCESS = "isSuccess"

    //列表项索引
    const val INDEX = "index"

    //商品id
    const val ID = "ID"

    //父级id
    const val PARENT_ID = "parentId"

    //微信授权信息
    const val WECHAT_TOKEN = "token"
    /**
     * These values match the JSON field names that ThirdPartyModel sends: openid, unionid, avatar
     * and nickname. WECHAT_TOKEN above is the plain key "token". All keys share one Bundle
     * namespace per Intent, so a new constant must not reuse any of these strings for another
     * value.
     */
    const val WECHAT_OPENID = "openid"
    const val WECHAT_UNIONID = "unionid"
    const val WECHAT_AVATAR = "avatar"
    const val WECHAT_NICKNAME = "nickname"


    //商品类别id
    const val CATEGORY_ID = "categoryId"

    //子节点item
    const val CATEGORY_ITEM = "categoryItem"

    //优惠券id
    const val COUPON_ID = "couponId"

    //优惠券item
    const val COUPON_COUPON = "couponCoupon"

    //商品仓库Id
    const val WAREHOUSE_ID = "warehouseId"

    //搜索关键词
    const val SEARCH_KEY = "searchKey"

    //地址选择
    const val ADDRESS_SELECT = "addressSelect"

    //优惠券选择
    const val COUPON_SELECT = "couponSelect"

    //地址
    const val ADDRESS = "address"

    //选择的地址Id
    const val ADDRESS_ID = "addressId"

    //提交订单成功后的订单号
    const val INCREMENT_ID = "incrementId"

    //经度
    const val LONGITUDE = "longitude"

    //纬度
    const val LATITUDE = "latitude"

    //订单详情
    const val ORDER_DETAILS = "orderDetails"

    //订单Id
    const val ORDER_ID = "orderId"

    //订单状态
    const val ORDER_STATUS = "orderStatus"

    //下单时长
    const val PAY_TIME_END = "payTimeEnd"

    //跳转购物车
    const val IS_TO_CART = "isToCart"

    //链接
    const val URL = "url"

    //副标题
    const val SUBTITLE = "subtitle"

    //标题
    const val TITLE = "title"

    //联系人
    const val CONTACT = "contact"

    //备注
    const val REMARK = "remark"

    //地址信息
    const val ADDRESS_DTO = "addressDTO"

    //位置
    const val POSITION = "position"

    //昵称
    const val NICK_NAME = "nickName"

    //邀请码
    const val INVITE_CODE = "inviteCode"

    //分享地址
    const val SHARE_URL = "shareUrl"

    //分享描述
    const val SHARE_CONTENT = "shareContent"

    //分享图标
    const val SHARE_ICON = "shareIcon"

    //分享标题
    const val SHARE_TITLE = "shareToken"

    //显示红包
    const val SHOW_RED = "showRed"

    //优惠券最小金额
    const val COUPON_MIN = "couponMin"

    //价格
    const val PRICE = "price"

    // 送货电话号码
    const val DELIVER_PHONE = "deliverPhone"
}
