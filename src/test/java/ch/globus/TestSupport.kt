/*
 * Shared Robolectric helpers: starting the application with Firebase, launching and ending
 * MainActivity, running bridge calls off the main thread, and polling for state the app changes on
 * other threads. Controllers created by launchMain are kept in launched, so deliver can find an
 * activity's controller and endApp can tear all of them down, then wait for pending settings
 * writes and stop the local server. The polling helpers idle the main looper between checks,
 * because work arriving from DataStore or CameraX threads is not covered by compose.waitForIdle.
 * The rest builds test data: an unsigned profile token, view lookups and a self-signed
 * certificate.
 */
package ch.globus

import com.google.firebase.FirebaseApp
import java.math.BigInteger
import java.net.Socket
import java.security.KeyPairGenerator
import java.security.cert.X509Certificate
import java.util.Date
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import kotlin.concurrent.thread
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import ch.globus.data.AppSettings
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import android.app.Activity
import android.content.Intent
import androidx.lifecycle.ViewModelProvider
import ch.globus.ui.browser.BrowserPageViewModel
import ch.globus.ui.browser.PermissionRequestStep
import ch.globus.services.GoServerManager
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import android.os.Looper
import android.util.Base64
import android.view.View
import android.view.ViewGroup

/** The application Robolectric created from the manifest, with Firebase started as its init provider would. */
fun startedApp(): CustomerApplication {
    val app = RuntimeEnvironment.getApplication() as CustomerApplication
    // Firebase is initialized only once per application, since initializing the default app a
    // second time throws.
    if (FirebaseApp.getApps(app).isEmpty()) {
        FirebaseApp.initializeApp(app)
    }
    return app
}

/**
 * Runs a bridge call on its own thread, as WebView calls @JavascriptInterface methods, while the
 * main looper keeps running what the call waits for.
 */
fun <T> fromPage(call: () -> T): T {
    var result: Result<T>? = null
    // runCatching keeps the call's exception so getOrThrow rethrows it on the test thread rather
    // than losing it on the worker.
    val caller = thread { result = runCatching(call) }
    // The main looper is idled while the caller is alive, so work the call posts there and waits
    // on can run; each join waits at most 10 ms.
    while (caller.isAlive) {
        shadowOf(Looper.getMainLooper()).idle()
        caller.join(10)
    }
    // A last idle runs what the call posted just before it returned.
    shadowOf(Looper.getMainLooper()).idle()
    return result!!.getOrThrow()
}

/**
 * Controllers in launch order; endApp empties the list.
 */
private val launched = mutableListOf<ActivityController<MainActivity>>()

/** MainActivity started by Robolectric as Android would, with the given intent. */
fun launchMain(intent: Intent = Intent(Intent.ACTION_MAIN)): MainActivity {
    val app = RuntimeEnvironment.getApplication()
    // setClass keeps the intent's action, data and extras but aims it at MainActivity.
    val controller = Robolectric.buildActivity(MainActivity::class.java, intent.setClass(app, MainActivity::class.java))
    launched += controller
    // setup takes the activity through create, start, post-create, resume and visible before
    // returning it.
    return controller.setup().get()
}

/** Hands the running MainActivity a new intent, as Android does for a singleTask activity. */
fun MainActivity.deliver(intent: Intent) {
    // single throws unless this activity was launched through launchMain and is still listed.
    launched.single { it.get() === this }.newIntent(intent.setClass(this, MainActivity::class.java))
}

/**
 * Ends what a test started: its activities, whose view models would otherwise keep settings
 * writes waiting for this test's main looper (the DataStore outlives the test), and the local
 * server.
 */
fun endApp() {
    // Each activity goes through pause, stop and destroy in lifecycle order.
    launched.forEach { it.pause().stop().destroy() }
    launched.clear()
    awaitSettingsWrites(RuntimeEnvironment.getApplication() as CustomerApplication)
    GoServerManager.stop()
}

/** The view model MainActivity composed BrowserPage with, as the `native` bridge of both pages. */
val MainActivity.viewModel get() = ViewModelProvider(this)[BrowserPageViewModel::class.java]

/**
 * Waits (5 s at most) until the view model's permission step has left the given one, and gives the
 * activity; from None, that is BrowserPage's start taking its first step. Each step follows a
 * settings read on the DataStore's own thread, which compose.waitForIdle() does not wait for;
 * the step's request, and after start the page observers, follow it.
 */
fun MainActivity.awaitNextPermissionStep(after: PermissionRequestStep = PermissionRequestStep.None): MainActivity {
    // 500 rounds with a 10 ms sleep give the 5 s bound; each round idles first so a step posted
    // after the read is applied before the check.
    repeat(500) {
        shadowOf(Looper.getMainLooper()).idle()
        // Returns as soon as the step differs from the given one, whatever it has become.
        if (viewModel.permissionRequestStep.value != after) return this
        Thread.sleep(10)
    }
    error("the permission step never left $after")
}

/** An unsigned JWT with the given claims, as the shop's `profile` cookie holds. */
fun profileToken(claims: String): String {
    // URL-safe base64 without padding or line breaks, the encoding JWT parts use.
    fun part(json: String) = Base64.encodeToString(json.toByteArray(), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
    // A header declaring no algorithm, the claims, and a fixed third segment so the token has
    // three dot-separated parts.
    return part("""{"alg":"none","typ":"JWT"}""") + "." + part(claims) + ".c2ln"
}

/** The view and every view under it, depth first. */
fun View.descendants(): List<View> =
    listOf(this) + if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).descendants() } else emptyList()

/** Every view under the activity's window. */
fun Activity.allViews(): List<View> = window.decorView.descendants()

/**
 * single throws unless exactly one view of the type exists, so every lookup also asserts there is
 * only one.
 */
inline fun <reified T : View> Activity.findView(): T = allViews().filterIsInstance<T>().single()

/** Lets the main looper run for the given time, as the app's timers would. */
fun runFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis))

/** Waits for the settings writes queued so far: one more write queues behind them. */
fun awaitSettingsWrites(app: CustomerApplication) = fromPage {
    // Deleting this key queues a write of its own; DataStore applies writes in order, so when it
    // completes every earlier write has landed.
    runBlocking { app.appSettingsRepository.deleteKey("awaitSettingsWrites") }
}

/** Waits (5 s at most) until the stored settings meet the condition, and gives them. */
fun awaitSettings(app: CustomerApplication, condition: (AppSettings) -> Boolean): AppSettings {
    // 500 rounds with a 10 ms sleep bound the wait at 5 s, idling the main looper before each
    // read.
    repeat(500) {
        shadowOf(Looper.getMainLooper()).idle()
        // first() takes the current stored value from the settings flow.
        val settings = runBlocking { app.appSettingsRepository.getSettings().first() }
        if (condition(settings)) return settings
        Thread.sleep(10)
    }
    error("settings never met the condition")
}

/** Waits until the local server accepts connections on goServerPort. */
fun awaitLocalServer() {
    // 100 attempts 100 ms apart, about ten seconds in all.
    repeat(100) {
        try {
            // A connection that opens is closed at once; a refused one lands in the catch and is
            // tried again.
            Socket("localhost", goServerPort).close()
            return
        } catch (e: Exception) {
            Thread.sleep(100)
        }
    }
    error("local server not listening on $goServerPort")
}

/** A self-signed certificate that is not the local server's. */
fun otherSelfSignedCertificate(): X509Certificate {
    // A new 256-bit EC key pair on every call, so each certificate carries its own key.
    val pair = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
    // The same name as subject and issuer makes the certificate self-signed, naming the host the
    // local server is reached on.
    val name = X500Name("CN=localhost")
    val now = System.currentTimeMillis()
    // Serial 1, valid from now for one hour (3,600,000 ms).
    val holder = JcaX509v3CertificateBuilder(name, BigInteger.ONE, Date(now), Date(now + 3_600_000), name, pair.public)
        .build(JcaContentSignerBuilder("SHA256withECDSA").build(pair.private))
    // Converts the BouncyCastle holder into a standard X509Certificate.
    return JcaX509CertificateConverter().getCertificate(holder)
}
