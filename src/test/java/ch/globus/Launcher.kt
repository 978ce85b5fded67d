/*
 * Picks the launch intent from system properties, starts MainActivity through Robolectric's full
 * lifecycle and lets three seconds of looper time pass. It then prints each web view's last URL
 * and native interface, every started activity and every posted notification, and draws the decor
 * view into a bitmap saved as PNG. main runs this class through JUnitCore and exits with its
 * result.
 */
package ch.globus

import android.app.NotificationManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.webkit.WebView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import java.io.File
import kotlin.system.exitProcess
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The start command: runs the app under Robolectric as Android would (the application from the
 * manifest, MainActivity from the launcher intent, a VIEW intent with -Dlink, or a notification's
 * extras with -Dlink and -Dtopic), lets it settle, prints what it did and saves a screenshot.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launcher {
    /** Holds Compose's endless animations (the loading indicator), which would keep the looper busy forever. */
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val app = startedApp()
        val link = System.getProperty("launch.link").orEmpty()
        val topic = System.getProperty("launch.topic").orEmpty()
        // A property counts only when present and not empty. Link plus topic gives a MAIN intent
        // carrying both as extras, and a link alone gives a VIEW intent for that URI.
        val intent = when {
            link.isNotEmpty() && topic.isNotEmpty() -> Intent(Intent.ACTION_MAIN).putExtra("link", link).putExtra("topic", topic)
            link.isNotEmpty() -> Intent(Intent.ACTION_VIEW, Uri.parse(link))
            else -> Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        }
        println("Local server listening on port $goServerPort")
        println("Starting MainActivity with $intent ${intent.extras ?: ""}")
        // setClass aims whichever intent was built at MainActivity; setup runs create, start,
        // resume and makes the activity visible.
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent.setClass(app, MainActivity::class.java)).setup().get()
        // Advances looper time so startup work such as page loads can settle before the report.
        runFor(3_000)

        activity.allViews().filterIsInstance<WebView>().forEach { webView ->
            val shadow = shadowOf(webView)
            println("${webView.javaClass.simpleName} loaded ${shadow.lastLoadedUrl}, JavaScript interface native: ${shadow.getJavascriptInterface("native")?.javaClass?.simpleName}")
        }
        // generateSequence stops at the first null, so each started activity is taken off the
        // queue and printed once.
        generateSequence { shadowOf(app).nextStartedActivity }.forEach { println("Started activity: $it") }
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.forEach {
            println("Posted notification: ${it.extras.getCharSequence("android.title")}")
        }

        val content = activity.window.decorView
        // Needs a laid-out decor view with non-zero size, because Bitmap.createBitmap rejects a
        // zero width or height.
        val bitmap = Bitmap.createBitmap(content.width, content.height, Bitmap.Config.ARGB_8888)
        content.draw(Canvas(bitmap))
        val screenshot = File("target/screenshot.png").absoluteFile
        screenshot.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot saved to $screenshot")
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            // Exit code 0 only when every test passed, so a calling script can check the result.
            val result = JUnitCore.runClasses(Launcher::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
