/*
 * Switches crash report collection on or off at runtime.
 */
package ch.globus.services

interface CrashlyticsManager {
    fun setEnabled(value: Boolean)
}
