/*
 * Hosts the main shop WebView in Compose and sends its events back to the caller's lambdas. The
 * factory builds a CustomerWebViewImpl and attaches three handlers: a CustomerWebChromeClient for
 * new windows and image file choosers, a download listener for PDF and calendar responses, and a
 * WebViewClient that reports finished pages and history changes and diverts PDF and external-app
 * links. Image uploads pass through two activity launchers: a camera permission request when
 * needed, then a chooser intent built by createPhotoPickerIntent, whose result goes to the
 * WebView's file path callback. Two state holders carry the pending request between these steps
 * and are cleared after every picker result.
 */
package ch.globus.ui.browser

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.view.ViewGroup
import android.webkit.ClientCertRequest
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.FileProvider
import androidx.webkit.WebSettingsCompat
import androidx.webkit.WebViewFeature
import ch.globus.CustomerApplication
import ch.globus.R
import ch.globus.exprintln
import ch.globus.models.DataBlobFileData
import ch.globus.models.DownloadFileData
import ch.globus.services.DataBlobManager
import ch.globus.services.ExternalApp
import ch.globus.services.ExternalAppLauncherImpl
import ch.globus.services.PageTypeDecoder
import ch.globus.services.RequestDecoder
import com.google.accompanist.permissions.isGranted
import com.google.accompanist.permissions.rememberPermissionState
import java.io.File
import java.net.URI

/**
 * Implemented by CustomerWebViewImpl, which delivers native messages into the loaded page.
 */
interface CustomerWebView {
    /**
     * Returns once the script is submitted to the page; it does not wait for the page to handle
     * the message.
     */
    suspend fun messageFromNative(methodName: String, jsonPayload: String): Boolean

    fun loadUrl(url:String)

}

/**
 * instance receives the created view so the caller can keep a handle to it for loadUrl and
 * messageFromNative.
 */
@Composable
fun CustomerWebView(
    url: String,
    modifier: Modifier = Modifier,
    pageFinished: (WebView, String) -> Unit,
    javascriptInterface: Any? = null,
    onTargetBlank: (Uri) -> Unit,
    navigated: (String) -> Unit,
    downloadFile: (DownloadFileData) -> Unit,
    openDataBlob: (DataBlobFileData) -> Unit,
    instance: (CustomerWebViewImpl) -> Unit,
) {
    // Captures an unquoted Content-Disposition filename made of letters, digits, underscore,
    // hyphen and dot. For example, attachment; filename=invoice_12.pdf yields invoice_12.pdf,
    // while filename="a b.pdf" does not match at all because the quote is outside the character
    // class.
    val filenameFindingRegex = remember { "filename=(?<filename>[a-zA-Z0-9_\\-\\.]+)".toRegex() }
    val scope = rememberCoroutineScope()

    val context = LocalContext.current
    // Holds the pending chooser request (params plus WebView callback) from onShowFileChooser
    // until the picker result arrives.
    val photoPickerData = remember { mutableStateOf<ShowPhotoPickerData?>(null) }
    // Holds the launched intent and the camera output Uri, which is needed when a camera capture
    // returns no Uri of its own.
    val photoPickerIntentData = remember { mutableStateOf<PhotoPickerData?>(null) }
    // Resolves the pending file path callback from the picker result. Nothing is sent if no
    // chooser request is pending.
    val photoPicker = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
        remember {
            { result ->
                try {
                    val pickerData = photoPickerData.value
                    val intentData = photoPickerIntentData.value
                    if (pickerData != null) {
                        // A cancelled picker, or a result without stored intent data, answers the
                        // page's request with null.
                        if (intentData != null && result.resultCode == Activity.RESULT_OK) {
                            var uri: Uri?
                            // Check the original result data from photo picker
                            val directPickUri = result?.data?.data
                            // A gallery or file pick returns its Uri in the result intent. When
                            // the result carries none, the camera output Uri is used instead.
                            if (directPickUri != null) {
                                uri = directPickUri
                            } else {
                                // Otherwise, the URI pointing to the file that we have
                                // passed to the camera.
                                uri = intentData.cameraImageUri
                            }
                            // The Uri is null here only when no camera option was offered and the
                            // picker returned no data.
                            if (uri != null) {
                                pickerData.filePathCallback.onReceiveValue(arrayOf(uri))
                            } else {
                                // It was not camera nor gallery, someone just aborted the picker
                                pickerData.filePathCallback.onReceiveValue(null)
                            }
                        } else {
                            pickerData.filePathCallback.onReceiveValue(null)
                        }
                    }
                } finally {
                    // Cleared in finally, so even a throwing callback leaves no stale request for
                    // the next chooser.
                    photoPickerData.value = null
                    photoPickerIntentData.value = null
                }
            }
        })

    // Tracks the CAMERA permission so the chooser can decide whether to offer the camera.
    val permissionState = rememberPermissionState(
        permission = android.Manifest.permission.CAMERA
    )
    // Used only when the camera permission is missing. Whether it is granted or denied, the picker
    // opens afterwards, with the camera option only if granted.
    val photoPickerPermissionRequest = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
        remember(context, photoPicker) {
            { granted ->
                val pickerData = photoPickerData.value!!
                photoPickerIntentData.value =
                    createPhotoPickerIntent(context, pickerData.fileChooserParams.acceptTypes, granted)
                photoPicker.launch(photoPickerIntentData.value!!.intent)
            }
        })

    // Keyed on every captured value, so recompositions with unchanged values reuse the same
    // factory lambda.
    AndroidView(factory = remember(scope,
        javascriptInterface,
        url,
        downloadFile,
        onTargetBlank,
        navigated,
        pageFinished,
        openDataBlob,
        instance,
        context,
        permissionState,
        photoPicker,
        photoPickerPermissionRequest,
        filenameFindingRegex) {
        { factoryContext ->
            val webView = CustomerWebViewImpl(factoryContext)
            // Handles links that open a new window, which arrive here because multiple windows are
            // enabled below. PDFs are checked before external apps, so a PDF link is always
            // downloaded.
            webView.webChromeClient = CustomerWebChromeClient(scope, { blankUri ->
                val pdfFilename = PageTypeDecoder.pdfFileName(blankUri)
                // A non-null name means PageTypeDecoder recognised a PDF. The file is then
                // downloaded with a fixed PDF mime type and no window is opened.
                if (pdfFilename != null) {
                    downloadFile(
                        DownloadFileData(
                            url = blankUri.toString(),
                            filename = pdfFilename,
                            mimeType = "application/pdf"
                        )
                    )
                } else {
                    val externalApp = RequestDecoder.decode(blankUri)
                    if (externalApp != null) {
                        // ExternalContent is shown in-app through onTargetBlank, and other decoded
                        // apps go to the external launcher. Undecoded links also fall back to
                        // onTargetBlank.
                        if (externalApp is ExternalApp.ExternalContent) {
                            onTargetBlank(blankUri)
                        } else {
                            ExternalAppLauncherImpl().handleExternalApps(context, externalApp, blankUri)
                        }
                    } else {
                        onTargetBlank(blankUri)
                    }
                }
            }, { fileChooserParams, filePathCallback ->
                if (hasAcceptImages(fileChooserParams.acceptTypes)) {
                    // Stored before either launch so the permission result above can read it.
                    photoPickerData.value = ShowPhotoPickerData(fileChooserParams, filePathCallback)
                    // With the permission already granted, the chooser opens at once with the
                    // camera option.
                    if (permissionState.status.isGranted) {
                        photoPickerIntentData.value =
                            createPhotoPickerIntent(context, fileChooserParams.acceptTypes, true)
                        photoPicker.launch(photoPickerIntentData.value!!.intent)
                    } else {
                        photoPickerPermissionRequest.launch(permissionState.permission)
                    }

                    // true tells WebView the chooser is handled and the callback will be answered
                    // by the picker result. false leaves non-image inputs to WebView itself.
                    true
                } else {
                    false
                }
            }
            )
            webView.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
            )
            webView.settings.javaScriptEnabled = true
            webView.settings.domStorageEnabled = true
            webView.settings.displayZoomControls = false
            // Pinch zoom stays on while the on-screen zoom buttons are hidden.
            webView.settings.builtInZoomControls = true
            // Appends the app's marker to the stock user agent instead of replacing it.
            webView.settings.userAgentString =
                webView.settings.userAgentString + CustomerApplication.appUserAgentString
            // Makes WebView call onCreateWindow on the Chrome client for links that target a new
            // window.
            webView.settings.setSupportMultipleWindows(true)
            if (javascriptInterface != null) {
                // Page scripts reach the supplied object as window.native.
                webView.addJavascriptInterface(javascriptInterface, "native")
            }
            // Only the PDF and calendar mime types lead to an action. Content length and user
            // agent are ignored.
            webView.setDownloadListener { url, _, contentDisposition, mimetype, _ ->
                when (mimetype) {
                    "application/pdf" -> {
                        // Prefer the filename from the Content-Disposition, otherwise take it
                        // from the last segment of the URL path.
                        val filenameMatches =
                            filenameFindingRegex.find(contentDisposition)

                        // groups always includes the whole match, so this branch runs exactly when
                        // the regex matched, and group 1 holds the filename.
                        if ((filenameMatches?.groups?.size ?: 0) > 0) {
                            filenameMatches?.let {
                                val filename = it.groups[1]?.value
                                if (filename != null) {
                                    downloadFile(
                                        DownloadFileData(
                                            url = url,
                                            filename = filename,
                                            mimeType = mimetype
                                        )
                                    )
                                }

                            }
                        } else {
                            val filename = URI(url).path.split('/').last()
                            if (filename.endsWith(".pdf")) {
                                downloadFile(
                                    DownloadFileData(
                                        url = url,
                                        filename = filename,
                                        mimeType = mimetype
                                    )
                                )
                            } else {
                                downloadFile(
                                    DownloadFileData(
                                        url = url,
                                        filename = "$filename.pdf",
                                        mimeType = mimetype
                                    )
                                )
                            }
                            exprintln(filename)
                        }
                    }

                    "text/calendar" -> {
                        // A null or empty result is ignored, so nothing opens.
                        val blobBytes =
                            DataBlobManager.getSupportedBlobBytes(url, mimetype)
                        blobBytes?.let {
                            if (it.size != 0) {
                                // Every calendar download is handed over under the same fixed file
                                // name.
                                openDataBlob.invoke(
                                    DataBlobFileData(
                                        it,
                                        fileName = "globus_event.ics",
                                        mimeType = mimetype
                                    )
                                )
                            }
                        }
                    }

                    else -> {/* not an action known yet */
                    }

                }
            }

            // Reports page events and intercepts PDF and external app links
            webView.webViewClient = object : WebViewClient() {
                // pageFinished is only called when both view and url are present.
                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                    if (view != null && url != null) {
                        pageFinished(view, url)
                    }
                }

                // Reports each URL that WebView adds to history to navigated, before the default
                // handling.
                override fun doUpdateVisitedHistory(
                    view: WebView?,
                    url: String?,
                    isReload: Boolean
                ) {
                    exprintln("doUpdateVisitedHistory current:${view?.url} new:$url isReload:$isReload")
                    if (url != null) {
                        navigated(url)
                    }
                    super.doUpdateVisitedHistory(view, url, isReload)
                }

                override fun onReceivedClientCertRequest(
                    view: WebView?,
                    request: ClientCertRequest?
                ) {
                    super.onReceivedClientCertRequest(view, request)
                }

                override fun onReceivedHttpError(
                    view: WebView?, request: WebResourceRequest?,
                    errorResponse: WebResourceResponse?
                ) {
                    super.onReceivedHttpError(view, request, errorResponse)
                }

                // Returning true cancels the WebView's own load. PDF links become downloads, and
                // decoded external apps are launched or passed to onTargetBlank, in the same order
                // as the new-window path above. Everything else returns false and loads in place.
                override fun shouldOverrideUrlLoading(
                    view: WebView?, request: WebResourceRequest?
                ): Boolean {
                    exprintln("Intercepting ${request?.url} on main frame ${request?.isForMainFrame}")
                    request?.url?.let {
                        val file = PageTypeDecoder.pdfFileName(it)
                        if (file != null) {
                            downloadFile(
                                DownloadFileData(
                                    url = it.toString(),
                                    filename = file,
                                    mimeType = "application/pdf"
                                )
                            )
                            return true
                        } else {
                            val externalApp = RequestDecoder.decode(it)
                            if (externalApp != null) {
                                if (externalApp is ExternalApp.ExternalContent) {
                                    onTargetBlank(it)
                                } else {
                                    ExternalAppLauncherImpl().handleExternalApps(
                                        context,
                                        externalApp,
                                        it
                                    )
                                }

                                return true
                            }
                        }
                    }
                    return false
                }
            }
            // An empty url skips the first load, leaving the view blank until the caller loads a
            // page through the instance.
            if (url.isNotEmpty()) {
                webView.loadUrl(url)
            }
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)
            // Called after setup and the first load, so the handle the caller receives is fully
            // configured.
            instance(webView)
            webView
        }
    }, modifier = modifier, update = { customWebView: CustomerWebViewImpl ->
        if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_AUTHENTICATION)) {
            println("Support for passkeys is there!!")
            WebSettingsCompat.setWebAuthenticationSupport(
                customWebView.settings,
                WebSettingsCompat.WEB_AUTHENTICATION_SUPPORT_FOR_APP
            )
        }
    })
}

private fun hasAcceptImages(
    acceptTypes: Array<String>
): Boolean {
    for (type in acceptTypes) {
        if (type.startsWith("image/")) {
            return true;
        }
    }
    return false;
}

/**
 * Builds a GET_CONTENT picker narrowed by EXTRA_MIME_TYPES. With includeCamera and an external
 * pictures directory available, it is wrapped in a chooser that also offers a camera capture
 * writing to a fresh temp file shared through the FileProvider authority.
 */
private fun createPhotoPickerIntent(
    context: Context, acceptTypes: Array<String>, includeCamera: Boolean
): PhotoPickerData {
    var intent = Intent(Intent.ACTION_GET_CONTENT)
        .addCategory(Intent.CATEGORY_OPENABLE)
        .setType("*/*")
    intent.putExtra(Intent.EXTRA_MIME_TYPES, acceptTypes)

    val filesPaths = context.getExternalFilesDirs(Environment.DIRECTORY_PICTURES)
    if (includeCamera && filesPaths.isNotEmpty()) {
        val pictureActionIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // first() is the directory on the primary external storage.
        val mainAppFilesPath = filesPaths.first()
        // Remove photos left over from earlier captures.
        deleteTempPhotos(mainAppFilesPath)
        // Create the File where the photo should go
        val tempFile = File.createTempFile(
            "camera_capture",  /* prefix */
            ".jpg",  /* suffix */mainAppFilesPath  /* directory */
        )
        val tempFileAbsPath = tempFile.absolutePath
        // The authority must match a FileProvider declared with that name, or getUriForFile
        // throws.
        val photoURI = FileProvider.getUriForFile(
            context, "ch.globus.fileprovider", tempFile
        )
        pictureActionIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
        try {
            // The empty file is only needed to reserve a unique name. Its path stays in photoURI,
            // where the camera app writes the photo.
            tempFile.delete()
        } catch (e: Exception) {
            exprintln("Info: failed deleting camera photo file, can be ignored")
        }

        // The chooser lists the content picker plus the camera intent as an extra initial option.
        intent = Intent.createChooser(intent, context.getString(R.string.acquire_photo))
            .putExtra(
                Intent.EXTRA_INITIAL_INTENTS, arrayOf(pictureActionIntent)
            )

        return PhotoPickerData(
            intent, tempFileAbsPath, photoURI
        )

    }
    // Without the camera, path and Uri are null, so the result handler only accepts Uris returned
    // in the result intent.
    return PhotoPickerData(
        intent, null, null
    )
}

/**
 * Deletes direct children only. listFiles returns null for a missing directory, which skips the
 * loop, and failed deletions are ignored file by file.
 */
private fun deleteTempPhotos(mainAppFilesPath: File) {
    try {
        mainAppFilesPath.listFiles()?.forEach { f ->
            f.delete()
        }
    } catch (e: Exception) {
        exprintln("Failed deleting temp photos: ${e.message}")
    }
}
