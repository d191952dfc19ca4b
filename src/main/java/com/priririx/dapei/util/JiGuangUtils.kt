/*
 * Holds a registration ID privately and exposes it read-only through registrationID.
 */
package com.priririx.dapei.util

object JiGuangUtils {
    private var _registrationID: String = ""

    val registrationID: String
        get() {
            return _registrationID
        }

    fun init(): Unit {
    }

}
