package tech.pririnor.common.constant

/**
 * 微信常量
 */
object WxConstant {
    /**
     * These are compared with WeChat SDK result codes, so the values must match exactly.
     */
    const val ERR_OK = 0 //成功
    const val ERR_USER_CANCEL = -2 //用户取消
    const val ERR_AUTH_DENIED = -4 //用户拒绝授权
}
