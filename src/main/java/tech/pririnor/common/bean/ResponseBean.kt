/*
 * Generic API reply envelope; isSuccess is true only when code equals 200.
 */
package tech.pririnor.common.bean

data class ResponseBean<T>(var code: Int? = 0, var message: String? = null, var data: T? = null) {

    /**
     * The no-arg form sets code 0 (ERROR) with a default message.
     */
    constructor() : this(0, "get an error")

    val isSuccess: Boolean get() = code == SUCCESS

    companion object {

        const val ERROR = 0

        const val SUCCESS = 200

        const val LOGIN_FAIL = 1100003

        const val NEED_BIND_PHONE = 1100020

    }

}
