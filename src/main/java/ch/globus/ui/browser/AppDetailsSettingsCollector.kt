/*
 * Each Unit emitted to this collector opens the system settings screen that shows this app's
 * details.
 */
package ch.globus.ui.browser

import android.content.Context
import android.content.Intent
import android.net.Uri

import kotlinx.coroutines.flow.FlowCollector

internal class AppDetailsSettingsCollector(
    private val context: Context
) : FlowCollector<Unit> {

    override suspend fun emit(value: Unit) {
        context.startActivity(Intent("android.settings.APPLICATION_DETAILS_SETTINGS").apply {
            // The package URI carrying this app's own package name selects which app's details
            // page opens.
            data = Uri.fromParts("package", context.packageName, null)
        })
    }
}
