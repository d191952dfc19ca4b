/*
 * Keeps an Application handed in from outside and reads the app's manifest metadata and version
 * details from the package manager. Each lookup catches a missing package, prints its stack trace
 * and returns a fallback value instead of throwing.
 */
package tech.pririnor.common.util

import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

object BaseAppUtils {

    private var appInstance: Application? = null

    /**
     * Reading before a value has been assigned throws IllegalArgumentException; there is no
     * default.
     */
    var application: Application
        get() {
            if (appInstance == null) throw IllegalArgumentException("未在 BaseAppUtils 中设置 application")
            return appInstance!!
        }
        set(value) {
            appInstance = value
        }

    /**
     * An empty key, a missing package, a missing metaData bundle or a non-String value under the
     * key all give null.
     */
    fun getAppMetaData(ctx: Context, key: String): String? {
        if (key.isEmpty()) return null

        var resultData: String? = null

        try {
            val packageManager: PackageManager? = ctx.packageManager

            if (packageManager != null) {
                val applicationInfo =
                    packageManager.getApplicationInfo(ctx.packageName, PackageManager.GET_META_DATA)
                if (applicationInfo != null) {
                    if (applicationInfo.metaData != null) {
                        resultData = applicationInfo.metaData.getString(key)
                    }
                }
            }
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        } catch (e: RuntimeException) {
            e.printStackTrace()
        }

        return resultData
    }

    /**
     * Uses Utils.app, not the application stored here; an empty name or a missing package gives an
     * empty string, while a package without a versionName gives null.
     */
    fun getAppVersionName(packageName: String = Utils.app.packageName): String? {
        if (packageName.isEmpty()) return ""
        try {
            val packageManager = Utils.app.packageManager
            val packageInfo = packageManager.getPackageInfo(packageName, 0)
            return packageInfo?.versionName
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }

        return ""
    }

    /**
     * An empty name or a missing package gives -1.
     */
    fun getAppVersionCode(packageName: String = Utils.app.packageName): Int {
        if (packageName.isEmpty()) return -1
        try {
            val packageManager = Utils.app.packageManager
            val packageInfo = packageManager.getPackageInfo(packageName, 0)
            // From API 28 the long version code is narrowed to an Int; older releases read the
            // deprecated int field.
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                packageInfo?.longVersionCode?.toInt() ?: -1
            } else {
                packageInfo?.versionCode ?: -1
            }
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }

        return -1
    }
}
