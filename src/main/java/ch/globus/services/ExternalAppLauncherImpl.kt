/*
 * Turns an ExternalApp target plus a Uri into an Android activity launch: a view intent, a
 * plain-text share aimed at one package, or a mail share. handleExternalApps dispatches on the
 * target and turns any exception into a log line, so callers never see launch failures.
 * Package-targeted shares first call isExternalAppInstalled, which matches getPackageName against
 * the package manager's text/plain send handlers. openIntent supplies the fallback when no
 * activity resolves a view intent.
 */
package ch.globus.services

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import ch.globus.R
import ch.globus.exprintln
import java.net.URLDecoder
import java.nio.charset.StandardCharsets

class ExternalAppLauncherImpl () : ExternalAppLauncher {
    override fun handleExternalApps(context : Context, app : ExternalApp, url : Uri) {
        try {
            // ExternalContent performs no launch at all.
            when (app) {
                ExternalApp.TwintIntent -> openIntent(context, url)
                // For AppStoreOpenIntent, an unresolvable url falls back to the store listing
                // instead of a chooser.
                ExternalApp.AppStoreOpenIntent -> openIntent(context, url) { handleAppStoreOpen(context) }
                is ExternalApp.WhatsApp -> handleWhatsApp(context, app)
                is ExternalApp.Facebook -> handleFacebook(context, app, url)
                is ExternalApp.Pinterest -> handlePinterest(url, context)
                is ExternalApp.EMail -> handleEmail(app, context)
                is ExternalApp.ExternalContent -> {}
                is ExternalApp.GoogleMaps -> handleGoogleMaps(context, app,url)
            }
        } catch (ex : Exception) {
            // Also catches ActivityNotFoundException from the branches that call startActivity
            // without going through openIntent.
            exprintln("Failed sharing $app: ${ex.message}")
        }
    }

    private fun handleGoogleMaps(context : Context, googleMaps : ExternalApp.GoogleMaps, uri : Uri) {
        // FLAG_ACTIVITY_NEW_TASK lets startActivity work when context is not an Activity, which
        // every launch in this class depends on. The GoogleMaps argument is never read.
        val googleMapIntent = Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        context.startActivity(googleMapIntent)
    }

    private fun handleWhatsApp(context : Context, whatsApp : ExternalApp.WhatsApp) {
        // relativeUrl is shared only when the package handles text/plain sends; otherwise a toast
        // is shown and nothing is launched.
        if (isExternalAppInstalled(context, whatsApp)) {
            val intent = Intent(Intent.ACTION_SEND).setType("text/plain").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .setPackage(getPackageName(whatsApp)!!)
                .putExtra(Intent.EXTRA_TEXT, whatsApp.relativeUrl)

            context.startActivity(intent)
        } else {
            Toast.makeText(
                context,
                R.string.whatsApp_is_not_installed,
                Toast.LENGTH_LONG
            ).show()
        }
    }

    private fun handleFacebook(context : Context, facebook : ExternalApp.Facebook, uri : Uri) {

        // Shares relativeUrl to the package when it handles text/plain sends; otherwise opens uri
        // with any matching viewer.
        val intent = if (isExternalAppInstalled(context, facebook)) {
            Intent(Intent.ACTION_SEND).setType("text/plain").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).setPackage(
                getPackageName(
                        facebook
                    )!!

            ).putExtra(Intent.EXTRA_TEXT, facebook.relativeUrl)
        } else {
            Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }

        context.startActivity(intent)
    }

    /**
     * The Pinterest fields are ignored; only the uri is viewed, with no install check.
     */
    private fun handlePinterest(uri : Uri, context : Context) {
        context.startActivity(
            Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }

    private fun handleEmail(emailApp: ExternalApp.EMail, context : Context) {
        // relativeUrl is URL-decoded as UTF-8 before it becomes the body, e.g. "Hi%20there+you"
        // becomes "Hi there you".
        val emailIntent = Intent(Intent.ACTION_SEND)
            .setType("message/rfc822")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .putExtra(Intent.EXTRA_TEXT, URLDecoder.decode(emailApp.relativeUrl, StandardCharsets.UTF_8.name())
            )

        context.startActivity(emailIntent)
    }

    /**
     * A failure here is only logged, so it cannot propagate out of openIntent's catch branch.
     */
    private fun handleAppStoreOpen(context : Context) {
        val playStoreDeeplinkIntent = Intent(
            Intent.ACTION_VIEW,
            Uri.parse("https://play.google.com/store/apps/details?id=ch.globus")
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            context.startActivity(playStoreDeeplinkIntent)
        } catch (error: Exception) {
            exprintln("Hard failed to open app on play store")
        }
    }

    /**
     * On ActivityNotFoundException it runs activityNotFound when given, else retries through a
     * chooser. An exception raised inside that branch is not caught by the sibling catch and
     * reaches handleExternalApps.
     */
    private fun openIntent(
        context : Context,
        url : Uri,
        activityNotFound: (() -> Unit)? = null
    ) {
        val intent = Intent(Intent.ACTION_VIEW, url).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try{
            context.startActivity(intent)
        } catch (ex : ActivityNotFoundException) {
            if (activityNotFound != null) {
                activityNotFound()
            } else {
                context.startActivity(Intent.createChooser(intent, "Open File"))
            }
        } catch (ex : Exception) {
            exprintln("Failed opening intent $url: ${ex.message}")
        }
    }

    private fun isExternalAppInstalled(context : Context, app: ExternalApp): Boolean {
        // EMail always counts as installed, and every variant other than these three and EMail
        // counts as not installed.
        if (app is ExternalApp.Facebook || app is ExternalApp.WhatsApp || app is ExternalApp.Pinterest) {
            val packageName = getPackageName(app)
            if (packageName != null) {


                val intent = Intent(Intent.ACTION_SEND)
                    .setType("text/plain")

                val resolveInfoList =
                    context.packageManager.queryIntentActivities(intent, 0)

                // Returns true on the first send handler whose package equals the target's
                // package.
                resolveInfoList.forEach {
                    if (packageName == it.activityInfo.packageName) {
                        return true
                    }
                }
            }
        } else if (app is ExternalApp.EMail) {
            return true
        }
        return false
    }

    /**
     * The !! callers never see this null, because isExternalAppInstalled is false whenever no
     * package name exists.
     */
    private fun getPackageName(app: ExternalApp): String? {
        if (app is ExternalApp.Facebook) { return "com.facebook.katana" }
        if (app is ExternalApp.WhatsApp) { return "com.whatsapp" }
        if (app is ExternalApp.Pinterest) { return "com.pinterest" }

        return null
    }
}
