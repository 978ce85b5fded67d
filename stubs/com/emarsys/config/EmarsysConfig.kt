/*
 * Build fills only application and code; other settings keep defaults.
 */
package com.emarsys.config

import android.app.Application

/**
 * Stand-in for the Emarsys SDK (not served): the settings Emarsys.setup is given.
 */
class EmarsysConfig(
    val application: Application,
    val applicationCode: String?,
    val merchantId: String? = null,
    val isAutomaticPushSendingEnabled: Boolean = false,
) {
    class Builder {
        private var application: Application? = null
        private var applicationCode: String? = null

        fun application(application: Application) = apply { this.application = application }

        fun applicationCode(applicationCode: String) = apply { this.applicationCode = applicationCode }

        fun build() = EmarsysConfig(application!!, applicationCode)
    }
}
