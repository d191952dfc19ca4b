/*
 * Holds app-wide settings: a fixed splash delay plus two values that can change at run time.
 */
package com.priririx.dapei.config

object CommonConfig {

    /**
     * 闪屏等待时间
     */
    const val LauncherWaitingTime = 300L

    var servicePhone = "13800000000"
    var locationWarningDistance = 500


}
