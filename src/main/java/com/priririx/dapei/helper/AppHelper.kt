/*
 * Gives any caller the shared application object, cast to App.
 */
package com.priririx.dapei.helper

import com.priririx.dapei.base.App

import tech.pririnor.common.util.Utils

object AppHelper {

    val app: App
        get() = Utils.app as App

}
