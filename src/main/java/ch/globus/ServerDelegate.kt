/*
 * Adapts the native Delegate key-value callbacks to AppSettingsRepository, blocking the calling
 * thread with runBlocking until each suspend call returns.
 */
package ch.globus

import ch.globus.data.AppSettingsRepository
import kotlinx.coroutines.runBlocking
import native_.Delegate

class ServerDelegate(
    val appSettings: AppSettingsRepository
) : Delegate {
    override fun deleteKV(key: String?) {
        key?.let {
            runBlocking {
                appSettings.deleteKey(it)
            }
        }
    }

    override fun getKV(key: String?): String? {
        // A null key returns null without querying the repository.
        return key?.let {
            runBlocking {
                appSettings.getValue(it)
            }
        }
    }

    override fun setKV(
        key: String?,
        value: String?
    ) {
        key?.let {
            runBlocking {
                // A null value is passed through to the repository unchanged.
                appSettings.setValue(it, value)
            }
        }
    }
}
