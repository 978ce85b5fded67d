package ch.globus.ui.browser

import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient

/**
 * A file chooser request from the page, held until the picker answers it.
 */
data class ShowPhotoPickerData(
    val fileChooserParams: WebChromeClient.FileChooserParams,
    val filePathCallback: ValueCallback<Array<Uri>>
)
