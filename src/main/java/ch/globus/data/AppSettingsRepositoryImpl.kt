/*
 * Maps the three AppSettings flags onto boolean preference keys and reads them back as a flow. It
 * also gives the local server plain string storage under caller-chosen keys in the same DataStore.
 * Every write is a single DataStore edit, which the library applies as one transaction.
 */
package ch.globus.data

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * Keeps AppSettings and the local server's string key/values in the app's preferences DataStore.
 * Unset settings read as a first launch that has asked nothing yet.
 */
class AppSettingsRepositoryImpl(private val dataStore: DataStore<Preferences>) : AppSettingsRepository {
    /**
     * These names are what is stored on disk, so renaming one makes values already saved read as
     * their defaults.
     */
    private val isFirstLaunchKey = booleanPreferencesKey("isFirstLaunch")
    private val didAskForLocationKey = booleanPreferencesKey("didAskForLocation")
    private val didUserApproveTrackingKey = booleanPreferencesKey("didUserApproveTracking")

    /**
     * Each emission rereads all three keys, so a new AppSettings also arrives whenever any other
     * preference in the store changes, including the string keys below.
     */
    override fun getSettings(): Flow<AppSettings> = dataStore.data.map { preferences ->
        AppSettings(
            isFirstLaunch = preferences[isFirstLaunchKey] ?: true,
            didAskForLocation = preferences[didAskForLocationKey] ?: false,
            didUserApproveTracking = preferences[didUserApproveTrackingKey] ?: false,
        )
    }

    /**
     * All three flags are written together, so a caller changing one flag must pass the others as
     * currently read, or they are overwritten.
     */
    override suspend fun saveSettings(appSettings: AppSettings) {
        dataStore.edit { preferences ->
            preferences[isFirstLaunchKey] = appSettings.isFirstLaunch
            preferences[didAskForLocationKey] = appSettings.didAskForLocation
            preferences[didUserApproveTrackingKey] = appSettings.didUserApproveTracking
        }
    }

    /**
     * A null value removes the key.
     */
    override suspend fun setValue(key: String, value: String?) {
        dataStore.edit { preferences ->
            if (value == null) {
                preferences.remove(stringPreferencesKey(key))
            } else {
                preferences[stringPreferencesKey(key)] = value
            }
        }
    }

    /**
     * Reads one snapshot instead of collecting; a key never set or since removed gives null.
     */
    override suspend fun getValue(key: String): String? = dataStore.data.first()[stringPreferencesKey(key)]

    override suspend fun deleteKey(key: String) {
        dataStore.edit { it.remove(stringPreferencesKey(key)) }
    }
}
