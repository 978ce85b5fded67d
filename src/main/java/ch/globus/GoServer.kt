/*
 * Configures an embedded mobile server on the given port and wraps it, with its files under a
 * storage folder in the app's files directory. Construction needs the application's settings
 * repository to be assigned already. It builds the server, then loads the server's certificate
 * into a verifier. Starting and stopping are separate calls, and the CSRF token is fetched from
 * the server each time it is read.
 */
package ch.globus

import android.content.Context

import ch.globus.data.AppSettingsRepository

import java.io.File

import server.Config
import server.Server
import server.Server_

class GoServer(val context: Context, private val port: Int) : CsrfTokenSource {
    private val server: Server_

    val validator: CertificateVerifier

    init {
        val settingsRepository: AppSettingsRepository = (context.applicationContext as CustomerApplication).appSettingsRepository

        val serverDelegate = ServerDelegate(
            appSettings = settingsRepository,
        )

        // The result of mkdir is not checked, so a folder that already exists is fine.
        val dir = File(context.filesDir, "storage").apply {
            mkdir()
        }

        val config = Config()
        config.delegate = serverDelegate
        config.dir = dir.absolutePath
        config.loggerMode = "production"
        // The address is written as a colon plus the port; for example, port 8443 gives ":8443".
        config.mobileServerAddr = ":$port"
        config.mobileServerCertGenerate = true
        config.mobileServerKeyPath = "key.pem"
        config.mobileServerCertPath = "cert.pem"
        config.mobileServerSessionDomains = "localhost"
        config.mobileServerCertValidForMinutes = Secrets.MOBILE_SERVER_CERT_VALID_FOR_MINUTES
        config.mobileServerCertNotAfterBufferMinutes = Secrets.MOBILE_SERVER_CERT_NOT_AFTER_BUFFER_MINUTES
        config.serverHost = "www.shop.example"
        config.serverInsecureSkipVerify = false
        config.mobileServerAPIVersion = Secrets.MOBILE_SERVER_API_VERSION
        config.frontendUpdateServerAddr = "www.shop.example"

        this.server = Server.newMobileServer(config)

        // The certificate path must be non-null here, or init throws a NullPointerException. The
        // verifier therefore exists only when the server reports a certificate.
        val certificateFile = server.getCertificatePath()!!
        this.validator = CertificateVerifierImpl(certificateFile)
    }

    override val csrfToken: String?
        get() = try {
            server.csrfToken
        } catch (e: Exception) {
            null
        }

    fun start() {
        exprintln("Server starting on ${Thread.currentThread().name}")
        server.start()
    }

    fun stop() {
        server.close()
    }

}
