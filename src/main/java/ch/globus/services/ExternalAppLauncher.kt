/*
 * Contract for launching an external app or view for a target and Uri.
 */
package ch.globus.services

import android.content.Context
import android.net.Uri

interface ExternalAppLauncher {
    fun handleExternalApps(context : Context, app: ExternalApp, url : Uri)
}
