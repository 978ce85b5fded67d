/*
 * Shows the storage rationale in a snackbar that stays until it is dismissed or its action is
 * used, and requests WRITE_EXTERNAL_STORAGE only when the user taps the action.
 */
package ch.globus.ui.browser

import android.Manifest
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult

internal suspend fun showWriteExternalStorageSnackbar(
    snackBarHostState: SnackbarHostState,
    writeExternalStorageRationale: String,
    actionLabel: String,
    writeExternalStoragePermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
) {
    when (snackBarHostState.showSnackbar(
        message = writeExternalStorageRationale,
        actionLabel = actionLabel,
        duration = SnackbarDuration.Indefinite
    )) {
        // The Boolean telling whether the permission was granted goes to the result callback
        // registered with this launcher, not back to this function.
        SnackbarResult.ActionPerformed -> writeExternalStoragePermissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        SnackbarResult.Dismissed -> Unit
    }
}
