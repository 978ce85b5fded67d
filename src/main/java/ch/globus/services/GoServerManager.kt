/*
 * Runs GoServer on a free port in a daemon thread and publishes that port in goServerPort; stop
 * needs a prior start.
 */
package ch.globus.services

import android.content.Context
import ch.globus.GoServer
import ch.globus.goServerPort
import java.net.ServerSocket
import kotlinx.coroutines.MainScope
import kotlin.concurrent.thread

object GoServerManager {
    lateinit var server: GoServer
        private set
    private val applicationScope = MainScope()

    fun start(context : Context) {
        // Binding port 0 asks the OS for a free port, and the probe socket is closed before
        // GoServer uses it.
        goServerPort = ServerSocket(0).use {
            it.localPort
        }

        server = GoServer(context, goServerPort)

        thread(isDaemon = true, name = "go-server") { server.start() }
    }

    fun stop() {
        server.stop()
    }
}
