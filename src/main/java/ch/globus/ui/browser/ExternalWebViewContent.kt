/*
 * Shows an external page under a light-gray top bar with a "Fertig" button that calls
 * closeExternalContent, the host name in the centre and a refresh button that reloads the page.
 * ExternalWebView hands its WebView back through the instance callback, which stores it in webView
 * so the refresh button can reach it.
 */
package ch.globus.ui.browser

import android.webkit.WebView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

@Composable
internal fun ExternalWebViewContent(
    url: String,
    navigated: (String) -> Unit,
    webView: MutableState<WebView?>,
    closeExternalContent: () -> Unit,
    host: String?
) {

    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Box(
            modifier = Modifier
                .background(color = Color.LightGray)
                .fillMaxWidth(),
            contentAlignment = Alignment.TopStart
        ) {
            TextButton(onClick = closeExternalContent) {
                Text(text = "Fertig")
            }
            // host must not be null here, because a null host throws a NullPointerException during
            // composition.
            Text(
                text = host!!,
                modifier = Modifier.align(alignment = Alignment.Center)
            )
            // Until ExternalWebView reports an instance, webView.value is null and a tap does
            // nothing.
            IconButton(onClick = { webView.value?.reload() }, modifier = Modifier.align(alignment = Alignment.CenterEnd)){
                Icon(Icons.Default.Refresh, contentDescription = "Neu laden")
            }
        }
        // weight(1f) gives the web view all the height left below the bar.
        ExternalWebView(
            url = url,
            modifier = Modifier.weight(1f),
            navigated = navigated,
            instance = { webView.value = it }
        )
    }
}
