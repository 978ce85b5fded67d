/*
 * Offers settings storage both as a whole AppSettings, observed as a Flow, and as per-key string
 * values.
 */
package ch.globus.data

import kotlinx.coroutines.flow.Flow

interface AppSettingsRepository {
    fun getSettings(): Flow<AppSettings>
    suspend fun saveSettings(appSettings: AppSettings)

    suspend fun setValue(key: String, value: String?)
    suspend fun getValue(key: String): String?
    suspend fun deleteKey(key: String)
}
