package tech.pririnor.common.base

import android.app.Application
import tech.pririnor.common.util.BaseAppUtils
import tech.pririnor.common.util.Utils

/**
 * Stores this Application in BaseAppUtils and passes it to Utils.init when the application is
 * created.
 */
open class BaseApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        BaseAppUtils.application = this
        Utils.init(this)
    }
}
