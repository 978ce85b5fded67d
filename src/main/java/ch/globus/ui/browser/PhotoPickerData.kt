package ch.globus.ui.browser

import android.content.Intent
import android.net.Uri

/**
 * The picker intent and, when the camera is offered, where its photo goes.
 */
data class PhotoPickerData(
    val intent: Intent,
    val cameraImagePath: String?,
    val cameraImageUri: Uri?
)
