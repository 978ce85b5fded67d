/*
 * Serializable record of three boolean app flags: first launch, location prompt asked, tracking
 * approved.
 */
package ch.globus.data

import kotlinx.serialization.Serializable

@Serializable
data class AppSettings(
    val isFirstLaunch: Boolean,
    val didAskForLocation: Boolean,
    val didUserApproveTracking: Boolean
)
