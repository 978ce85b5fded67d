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
        // The cast requires the application to be a CustomerApplication whose
        // appSettingsRepository is already assigned.
        val settingsRepository: AppSettingsRepository = (context.applicationContext as CustomerApplication).appSettingsRepository

        val serverDelegate = ServerDelegate(
            appSettings = settingsRepository,
        )

        val dir = File(context.filesDir, "storage").apply {
            // The result is ignored because mkdir returns false when the directory already exists.
            mkdir()
        }

        val config = Config()
        config.delegate = serverDelegate
        config.dir = dir.absolutePath
        config.loggerMode = "production"
        config.mobileServerAddr = ":$port"
        config.mobileServerCertGenerate = true
        config.mobileServerKeyPath = "key.pem"
        config.mobileServerCertPath = "cert.pem"
        config.mobileServerSessionDomains = "localhost"
        // 30 days is 43,200 minutes; the 15-day buffer below is 21,600 minutes.
        config.mobileServerCertValidForMinutes = 30L * 24 * 60 // 30 days
        config.mobileServerCertNotAfterBufferMinutes = 15L * 24 * 60 // 15 days
        config.serverHost = "www.shop.example"
        config.serverInsecureSkipVerify = false
        config.mobileServerAPIVersion = 1L
        config.frontendUpdateServerAddr = "www.shop.example"

        this.server = Server.newMobileServer(config)

        // Throws if the server reports no certificate path; the verifier reads and parses that
        // file immediately.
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
