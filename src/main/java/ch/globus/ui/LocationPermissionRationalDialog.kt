/*
 * Shows the location-permission rationale as an alert dialog: OK calls onConfirmation, while
 * Cancel, back or an outside tap call onDismissRequest.
 */
package ch.globus.ui

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview

@Composable
fun LocationPermissionRationalDialog(
    onDismissRequest: () -> Unit,
    onConfirmation: () -> Unit
) {
    AlertDialog(
        onDismissRequest = onDismissRequest,
        confirmButton = {
            TextButton(onClick = onConfirmation) { OkLabel() }
        },
        dismissButton = {
            TextButton(onClick = onDismissRequest) { CancelLabel() }
        },
        title = { LocationRequestDialogTitle() },
        text = { LocationRequestTitle() },
    )
}

/**
 * Preview with no-op callbacks, so the buttons do nothing when clicked.
 */
@Preview
@Composable
private fun Default() {
    LocationPermissionRationalDialog(onDismissRequest = { }, onConfirmation = { })
}
