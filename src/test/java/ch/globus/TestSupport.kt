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
import kotlinx.coroutines.runBlocking
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup

/** The application Robolectric created from the manifest, with Firebase started as its init provider would. */
fun startedApp(): CustomerApplication {
    val app = RuntimeEnvironment.getApplication() as CustomerApplication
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
    val caller = thread { result = runCatching(call) }
    while (caller.isAlive) {
        shadowOf(Looper.getMainLooper()).idle()
        caller.join(10)
    }
    return result!!.getOrThrow()
}

/**
 * The settings DataStore lives as long as the process, so a write a view model left waiting for
 * this test's main looper would hold up every later test: let the writes finish.
 */
fun awaitSettingsWrites(app: CustomerApplication) = fromPage {
    runBlocking { app.appSettingsRepository.deleteKey("awaitSettingsWrites") }
}

/** Every view under the activity's window, depth first. */
fun Activity.allViews(): List<View> {
    fun walk(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { walk(view.getChildAt(it)) } else emptyList()
    return walk(window.decorView)
}

inline fun <reified T : View> Activity.findView(): T = allViews().filterIsInstance<T>().single()

/** Lets the main looper run for the given time, as the app's timers would. */
fun runFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis))

/** Waits until the local server accepts connections on goServerPort. */
fun awaitLocalServer() {
    repeat(100) {
        try {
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
    val pair = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
    val name = X500Name("CN=localhost")
    val now = System.currentTimeMillis()
    val holder = JcaX509v3CertificateBuilder(name, BigInteger.ONE, Date(now), Date(now + 3_600_000), name, pair.public)
        .build(JcaContentSignerBuilder("SHA256withECDSA").build(pair.private))
    return JcaX509CertificateConverter().getCertificate(holder)
}
