package com.velsarix.ghost

import android.view.View
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast
import stubs.VpsStub

class QuantumTest : AppTest() {

    private fun press(main: MainActivity, id: Int, done: String) {
        main.findViewById<View>(id).performClick()
        waitFor(done) { text(main, R.id.tvLogs).contains(done) }
    }

    @Test
    fun pingEchoesOrReportsLoss() {
        val main = startMain()
        VpsStub().use {
            press(main, R.id.btnQuantum, "[Q] отправлено 5, получено 5, потери 0%")
        }
        assertEquals(5, Regex("""\[Q] #\d: rtt [\d.]+ ms""").findAll(text(main, R.id.tvLogs)).count())
        assertTrue(text(main, R.id.tvLogs).contains("[Q] rtt min/avg/max = "))
        waitFor("конец ping") { !QuantumDiagnostic.isRunning }
        press(main, R.id.btnQuantum, "[Q] отправлено 5, получено 0, потери 100%")
    }

    @Test
    fun webOverUdpAndTlsRelaysUpstreamAnswer() {
        // Вместо neverssl.com: HTTP-ответ известной длины, больше одной датаграммы
        val answer = "HTTP/1.1 200 OK\r\nContent-Length: 3000\r\n\r\n" + "n".repeat(3000)
        val upstream = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        thread(isDaemon = true) {
            runCatching { while (true) upstream.accept().use { it.getInputStream().read(ByteArray(4096)); it.getOutputStream().write(answer.toByteArray()) } }
        }
        val main = startMain()
        VpsStub(InetSocketAddress("127.0.0.1", upstream.localPort)).use {
            main.findViewById<View>(R.id.btnQuantumWeb).performClick()
            main.findViewById<View>(R.id.btnQuantumWeb).performClick()
            assertEquals("Quantum web уже идёт", ShadowToast.getTextOfLatestToast())
            press(main, R.id.btnQuantumWeb, "[Q] получено ${answer.length} байт")
            press(main, R.id.btnQuantumWebTcp, "[Qt] получено ${answer.length} байт")
            assertTrue(text(main, R.id.tvLogs).contains("[Q] ответ: HTTP/1.1 200 OK"))
            assertTrue(text(main, R.id.tvLogs).contains("[Qt] ответ: HTTP/1.1 200 OK"))
        }
        upstream.close()
        waitFor("конец web") { !QuantumWebTest.isRunning && !QuantumTcpWebTest.isRunning }
        press(main, R.id.btnQuantumWeb, "[Q] ошибка web:")
        press(main, R.id.btnQuantumWebTcp, "[Qt] ошибка web TCP:")
        waitFor("isRunning сброшен") { !QuantumWebTest.isRunning && !QuantumTcpWebTest.isRunning }
    }
}
