package com.velsarix.ghost

import android.content.Context
import java.net.InetSocketAddress
import java.net.Socket
import kotlin.concurrent.thread

/** Quantum web через TLS до VPS:8443 (SNI как у туннеля) — для сетей без UDP. */
object QuantumTcpWebTest {
    @Volatile var isRunning = false

    fun run(context: Context, cb: (String) -> Unit) {
        isRunning = true
        thread {
            try {
                val start = System.currentTimeMillis()
                Socket().use { socket ->
                    socket.connect(InetSocketAddress(GhostVpnService.vpsHost, 8443), 5000)
                    socket.soTimeout = 10000
                    val tls = GhostVpnService.openTls(socket, 8443)
                    cb("[Qt] TLS :8443 есть, SNI ${DomainRotator.currentDomain}")
                    tls.outputStream.write(QuantumWebTest.REQUEST.toByteArray())
                    tls.outputStream.flush()
                    QuantumWebTest.report("[Qt]", tls.inputStream.readBytes(), start, cb)
                }
            } catch (e: Exception) {
                cb("[Qt] ошибка web TCP: ${e.message}")
            } finally {
                isRunning = false
            }
        }
    }
}
