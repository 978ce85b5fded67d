/*
 * Composable that shows the fixed label "Done" inside a row.
 */
package ch.globus.ui.browser

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun RowScope.BrowserPageDoneText() {
    Text("Done")
}
