/*
 * Offers a link's url as plain text through the system share chooser, started from the receiving
 * context.
 */
package ch.globus

import android.content.Context
import android.content.Intent

import ch.globus.ui.browser.ShareItem

internal fun Context.shareLink(item: ShareItem) {
    val shareIntent: Intent = Intent(Intent.ACTION_SEND).apply {
        putExtra(Intent.EXTRA_TEXT, item.url)
        type = "text/plain"
    }
    startActivity(Intent.createChooser(shareIntent, null))
}
