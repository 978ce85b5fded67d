/*
 * Composable that draws the rounded refresh icon, with "Reloads page" as the description screen
 * readers announce.
 */
package ch.globus.ui.browser

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
fun BrowserPageReloadIcon() {
    Icon(Icons.Rounded.Refresh, contentDescription = "Reloads page")
}
