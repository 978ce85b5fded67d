/*
 * Keeps one app link Uri process-wide; it stays null until something assigns it.
 */
package ch.globus

import android.net.Uri

object BootstrapData {
    var appLink: Uri? = null
}
