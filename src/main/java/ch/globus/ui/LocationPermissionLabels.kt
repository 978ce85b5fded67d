/*
 * Wraps four string resources in Text composables for the location rationale dialog, resolved in
 * the current locale; CancelLabel shows R.string.refuse.
 */
package ch.globus.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import ch.globus.R

@Composable
fun OkLabel() {
    Text(stringResource(R.string.ok))
}

@Composable
fun CancelLabel() {
    Text(stringResource(R.string.refuse))
}

@Composable
fun LocationRequestDialogTitle() {
    Text(stringResource(R.string.location_rationale_title))
}

@Composable
fun LocationRequestTitle() {
    Text(stringResource(R.string.location_rationale))
}
