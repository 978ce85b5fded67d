/*
 * Hosts a local web view and a shop web view stacked in one Box, and wires both to
 * BrowserPageViewModel. The shop view is shrunk to zero size unless the view model marks it
 * visible. Effects that start once pass the view model and the remembered web view holders to
 * collector functions. The holders are filled through each view's instance callback, and later
 * readers use whatever instance is stored at that moment. Downloads go through DownloaderImpl,
 * gated by storage permission below API 29. External URLs open in a dialog capped to the
 * keyboard-adjusted screen height, and helpers at the end run the Play in-app review and A4
 * printing.
 */
package ch.globus.ui.browser

import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import android.content.Context
import android.net.Uri
import android.os.Build
import android.print.PrintAttributes
import android.print.PrintManager
import android.webkit.WebView
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Devices
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.google.accompanist.permissions.ExperimentalPermissionsApi
import com.google.accompanist.permissions.isGranted
import com.google.accompanist.permissions.rememberPermissionState
import com.google.accompanist.permissions.shouldShowRationale
import com.google.android.play.core.review.ReviewException
import com.google.android.play.core.review.ReviewManagerFactory
import ch.globus.R
import ch.globus.exprintln
import ch.globus.shareLink
import ch.globus.mlscan.MLBarcodeScanner
import ch.globus.models.DownloadFileData
import ch.globus.services.DownloaderImpl
import ch.globus.services.FileManagerImpl
import ch.globus.ui.shared.BackPressHandler
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

@OptIn(ExperimentalPermissionsApi::class)
@Composable
fun BrowserPage(
    viewModel: BrowserPageViewModel,
    snackBarHostState: SnackbarHostState,
    originalContext: Context,
    modifier: Modifier = Modifier,
    isReady: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    val pushNotificationData = viewModel.pushNotificationDataState.collectAsStateWithLifecycle()
    val shareUrlItem = viewModel.shareUrlItem.collectAsStateWithLifecycle(ShareItem.EMPTY)

    // Keyed on context, so a new context resets both holders to null until the web views report
    // their instances again.
    val customerWebView = remember(context) { mutableStateOf<CustomerWebViewImpl?>(null) }
    val localWebView = remember(context) { mutableStateOf<LocalWebViewImpl?>(null) }

    // Holds the file whose download waits on the permission result, so the launcher callback can
    // resume it.
    val downloadPdfModel = remember { mutableStateOf<DownloadFileData?>(null) }
    val storagePermissionState = rememberPermissionState(WRITE_EXTERNAL_STORAGE)

    val okLabel = stringResource(R.string.ok)
    val writeStorageRationale = stringResource(R.string.write_external_storage_permission_rationale_text)

    // The notification runtime permission only exists from API 33 (Tiramisu), so it is managed
    // only there.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        ManagePostNotificationsPermissions(viewModel, snackBarHostState)
    }
    ManageLocationPermissions(viewModel, snackBarHostState)
    // Permissions are re-checked on every resume because they can change in system settings while
    // the app is in the background.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        viewModel.onResumePermissions(context)
    }

    // Keyed on Unit, each effect runs once while BrowserPage stays composed, and its coroutines
    // are cancelled when BrowserPage leaves composition.
    LaunchedEffect(Unit) {
        launch {
            waitForServerReady(viewModel, isReady)
        }
    }
    LaunchedEffect(Unit) {
        launch {
            awaitLocalWebViewReady(viewModel, localWebView, isReady)
        }
    }
    LaunchedEffect(Unit) {
        // start runs before the collectors are launched, and the collectors then run concurrently
        // in this effect's scope.
        viewModel.start(context)
        launch {
            collectRateMeRequests(viewModel, context)
        }
        launch {
            collectPrintRequests(viewModel, customerWebView, originalContext)
        }
        launch {
            collectWebViewInstructions(viewModel, customerWebView, localWebView)
        }
        // A tapped notification's link opens in the shop.
        launch {
            // Empty links are filtered out, so only a non-empty link reaches the collector.
            viewModel.pushNotificationDataState.map { it.link }.filter { it.isNotEmpty() }
                .collect(PushNotificationLinkCollector(viewModel))
        }
    }

    // Keyed on the item, so a new share item triggers sharing and the initial EMPTY value is
    // skipped; emitting an equal item again does not re-run the effect.
    LaunchedEffect(shareUrlItem.value) {
        if (shareUrlItem.value != ShareItem.EMPTY) {
            context.shareLink(shareUrlItem.value)
        }
    }

    LaunchedEffect(Unit) {
        viewModel.navigateToSettings.collect(AppDetailsSettingsCollector(context))
    }

    // On denial nothing is downloaded, and downloadPdfModel keeps its value.
    val downloadPdfViewLauncher =
        rememberLauncherForActivityResult(
            contract = ActivityResultContracts.RequestPermission()
        ) { isGranted ->
            if (isGranted) {
                downloadPdfModel.value?.let {
                    startDownloadPdf(context, it)
                }
            }
        }

    // Back first walks the shop view's history; if there is none and the view model forbids
    // closing, the press is consumed and a toast shown. It returns false only when the shop view
    // cannot go back and canCloseApp returns true.
    val backPressHandler: () -> Boolean = {
        var isBackHandled = false
        customerWebView.value?.let {
            if (it.canGoBack()) {
                it.goBack()
                isBackHandled = true
            }
        }
        if (!isBackHandled && !viewModel.canCloseApp()) {
            isBackHandled = true
            Toast.makeText(context, R.string.click_again_to_close, Toast.LENGTH_SHORT).show()
        }
        isBackHandled
    }

    BackPressHandler(onBack = backPressHandler)
    Box(modifier = modifier) {
        // Drawn first, so the shop view composed after it lies on top inside the Box.
        LocalWebView(
            viewModel.getInitialUrl(),
            javascriptInterface = viewModel,
            validateCertificate = {
                viewModel.validateCertificate(it)
            },
            navigated = {
            },
            instance = {
                localWebView.value = it
            },
        )

        // A hidden shop view is sized 0x0 rather than removed, so it stays in composition and
        // keeps its WebView and loaded page.
        val shopModifier = if (viewModel.isShopWebViewVisible) {
            exprintln("Web shop is shown")
            Modifier
                .padding(0.dp, 0.dp, 0.dp, viewModel.bottomShopMargin)
                .fillMaxSize()
        } else {
            Modifier
                .height(0.dp)
                .width(0.dp)
        }

        CustomerWebView(
            viewModel.initialShopUrl ?: "",
            modifier = shopModifier.clipToBounds(),
            pageFinished = { _, _ ->
            },
            javascriptInterface = viewModel,
            onTargetBlank = {
                viewModel.openExternalUrl(it)
            },
            navigated = {
                viewModel.navigated(it)
            },
            downloadFile = {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    // API explicitly requires WRITE_EXTERNAL_STORAGE permission to write to external storage
                    if (storagePermissionState.status.isGranted) {
                        startDownloadPdf(context, it)
                    } else {
                        // Stored before asking so the permission result can start this same
                        // download.
                        downloadPdfModel.value = it
                        // After an earlier denial a rationale snackbar is shown first, from a
                        // coroutine because showing a snackbar suspends.
                        if (storagePermissionState.status.shouldShowRationale) {
                            scope.launch {
                                showWriteExternalStorageSnackbar(
                                    snackBarHostState,
                                    writeStorageRationale,
                                    okLabel,
                                    downloadPdfViewLauncher
                                )
                            }
                        } else {
                            exprintln("No permissions -> request")
                            downloadPdfViewLauncher.launch(WRITE_EXTERNAL_STORAGE)
                        }
                    }
                } else {
                    startDownloadPdf(context, it)
                }
            },
            openDataBlob = {
                FileManagerImpl().savePrivateFileAndOpenIt(context, it.data, it.fileName, it.mimeType)
            },
            instance = {
                customerWebView.value = it
            },
        )
        if (viewModel.isScannerVisible) {
            MLBarcodeScanner(onClose = {
                viewModel.stopScanner()
            }) {
                // The non-null assertion requires every scanned barcode to carry a raw value.
                viewModel.barcodeScanned(it.rawValue!!)
            }
        }
    }
    // The dialog is composed only while externalUrl is non-null.
    viewModel.externalUrl?.let {
        ExternalWebViewDialog(
            url = it,
            closeExternalContent = {
                viewModel.closeExternalContent()
            },
            navigated = {
                viewModel.externalNavigation(it)
            }
        )
    }
}

@Composable
fun ExternalWebViewDialog(
    url: String,
    closeExternalContent: () -> Unit,
    navigated: (String) -> Unit,
) {
    val context = LocalContext.current
    // Shared with the dialog content, keyed on context like the page's own holders.
    val webViewHolder = remember(context) { mutableStateOf<WebView?>(null) }
    val heightState = remember {
        mutableStateOf(0.dp)
    }
    // Measured outside the dialog; the height starts at 0.dp, so the card's max height is zero
    // until the first size callback arrives.
    AvailableHeight { newValue ->
        heightState.value = newValue
    }
    // Turning off the platform default width lets the card fill the screen width.
    Dialog(onDismissRequest = {
        closeExternalContent()
    }, DialogProperties(
        usePlatformDefaultWidth = false
    )) {
        // Computed once per dialog, so a later url change keeps the first host. Host is null when
        // the url has no authority.
        val domainName = remember { Uri.parse(url).host }
        Card(
            Modifier
                .fillMaxWidth()
                .heightIn(0.dp, heightState.value)
                .padding(0.dp, 0.dp, 0.dp, 0.dp),
            shape = RoundedCornerShape(2.dp),
            content = {
                ExternalWebViewContent(url, navigated, webViewHolder, closeExternalContent, domainName)
            },
        )
    }
}

// Reports the height of a full-screen box padded by the keyboard, used to limit the dialog height
@Composable
private fun AvailableHeight(onHeightChanged: (Dp) -> Unit) {
    val density = LocalDensity.current
    val modifier = Modifier
        .fillMaxSize()
        .imePadding()
    // Remembered per density and callback, then converts the pixel height to dp; for example 2400
    // px at density 3.0 gives 800.dp.
    val changeCallback = remember(density, onHeightChanged) {
        { it: IntSize ->
            val dp = with(density) {
                it.height.toDp()
            }
            onHeightChanged(dp)
        }
    }
    // The box has no content; it exists only so its size can be observed.
    Box(modifier.onSizeChanged(changeCallback))
}

@Preview(device = Devices.PIXEL_3A, name = "phone")
@Preview(device = Devices.PIXEL_7A, name = "7a")
@Composable
private fun ExternalContent() {
    // Preview with no-op callbacks for two device sizes.
    ExternalWebViewDialog("https://blog.example", {

    }, {

    })
}

private fun startDownloadPdf(
    context: Context,
    downloadFileData: DownloadFileData,
) {
    // A new DownloaderImpl is created for every download.
    DownloaderImpl(context).downloadFile(downloadFileData)
}

/**
 * Converts pixels to dp and truncates toward zero; for example 301 px at density 2.0 is 150.5 dp,
 * returned as 150.
 */
fun Int.pxToDp(density: Density): Int {
    return with(density) { toDp().value.toInt() }
}

/**
 * Requests review info asynchronously and launches the review flow only when that request
 * succeeds. The context must be an Activity, or the cast throws.
 */
internal fun rateMe(context: Context) {
    val manager = ReviewManagerFactory.create(context)
    val inAppReview = manager.requestReviewFlow()
    inAppReview.addOnCompleteListener { request ->
        if (request.isSuccessful) {
            // We can get the ReviewInfo object
            val reviewInfo = request.result
            val flow = manager.launchReviewFlow(context as Activity, reviewInfo)
            flow.addOnCompleteListener { _ ->
                // The flow has finished. The API does not indicate whether the user
                // reviewed or not, or even whether the review dialog was shown. Thus, no
                // matter the result, we continue our app flow.
            }
        } else {
            // There was some problem, continue regardless of the result.
            val exception = request.exception
            // The failure exception is cast to ReviewException, so any other exception type makes
            // this cast throw.
            exception as ReviewException
            val reviewErrorCode = exception.errorCode
        }
    }
}

internal fun printPage(context: Context, webView: WebView, viewModel: BrowserPageViewModel) {
    // While the stored job reports it has started, repeat requests return early instead of queuing
    // a second job.
    if (viewModel.printJob?.isStarted == true) return

    val printManager = context.getSystemService(Context.PRINT_SERVICE) as PrintManager
    // A page without a title gives an empty job name, used for both the adapter and the job.
    val jobName = webView.title ?: ""
    val printAdapter = webView.createPrintDocumentAdapter(jobName)
    val attributes = PrintAttributes.Builder()
        .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
        .build()
    viewModel.printJob = printManager.print(jobName, printAdapter, attributes)
    // Failure is checked only right after print returns, so a toast appears only if the job has
    // already failed at that moment.
    viewModel.printJob?.isFailed?.let {
        if (it) {
            Toast.makeText(context, R.string.print_failure, Toast.LENGTH_LONG).show()
        }
    }
}
