package com.velsarix.ghost

import android.content.Context
import java.io.ByteArrayOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import kotlin.concurrent.thread

/**
 * Quantum web: одна датаграмма «CONNECT neverssl.com:80\n» + HTTP GET на VPS:443 (UDP); VPS
 * отвечает датаграммами до 1200 байт, в конце — пустая.
 */
object QuantumWebTest {
    internal const val REQUEST = "CONNECT neverssl.com:80\n" +
        "GET / HTTP/1.1\r\nHost: neverssl.com\r\nConnection: close\r\n\r\n"

    @Volatile var isRunning = false

    fun run(context: Context, cb: (String) -> Unit) {
        isRunning = true
        thread {
            try {
                DatagramSocket().use { socket ->
                    socket.soTimeout = 5000
                    socket.connect(InetSocketAddress(GhostVpnService.vpsHost, 443))
                    val start = System.currentTimeMillis()
                    val request = REQUEST.toByteArray()
                    socket.send(DatagramPacket(request, request.size))
                    val answer = ByteArrayOutputStream()
                    val buf = ByteArray(2048)
                    while (true) {
                        val packet = DatagramPacket(buf, buf.size)
                        socket.receive(packet)
                        if (packet.length == 0) break
                        answer.write(buf, 0, packet.length)
                    }
                    report("[Q]", answer.toByteArray(), start, cb)
                }
            } catch (e: Exception) {
                cb("[Q] ошибка web: ${e.message}")
            } finally {
                isRunning = false
            }
        }
    }

    /** Строка статуса ответа, его размер и время. */
    internal fun report(tag: String, answer: ByteArray, start: Long, cb: (String) -> Unit) {
        cb("$tag ответ: ${String(answer).substringBefore("\r\n").ifEmpty { "пусто" }}")
        cb("$tag получено ${answer.size} байт за ${System.currentTimeMillis() - start} ms")
    }
}
