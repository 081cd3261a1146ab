package com.velsarix.ghost

import android.content.Context
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import kotlin.concurrent.thread

/** Quantum ping: UDP до VPS:443, VPS возвращает датаграмму «PING <seq> <nanoTime>» как есть. */
object QuantumDiagnostic {
    private const val COUNT = 5

    @Volatile var isRunning = false

    fun run(context: Context, cb: (String) -> Unit) {
        isRunning = true
        thread {
            try {
                DatagramSocket().use { socket ->
                    socket.soTimeout = 2000
                    socket.connect(InetSocketAddress(GhostVpnService.vpsHost, 443))
                    cb("[Q] ping UDP ${GhostVpnService.vpsHost}:443, $COUNT пакетов")
                    val rtts = mutableListOf<Double>()
                    val buf = ByteArray(1500)
                    for (seq in 1..COUNT) {
                        val ping = "PING $seq ${System.nanoTime()}".toByteArray()
                        try {
                            socket.send(DatagramPacket(ping, ping.size))
                            val reply = DatagramPacket(buf, buf.size)
                            socket.receive(reply)
                            val sentAt = String(buf, 0, reply.length).split(' ')[2].toLong()
                            val rtt = (System.nanoTime() - sentAt) / 1e6
                            rtts += rtt
                            cb("[Q] #$seq: rtt %.1f ms".format(rtt))
                        } catch (e: Exception) {
                            cb("[Q] #$seq: потерян (${e.message})")
                        }
                    }
                    cb("[Q] отправлено $COUNT, получено ${rtts.size}, потери ${(COUNT - rtts.size) * 100 / COUNT}%")
                    if (rtts.isNotEmpty()) {
                        cb("[Q] rtt min/avg/max = %.1f/%.1f/%.1f ms".format(rtts.min(), rtts.average(), rtts.max()))
                    }
                }
            } catch (e: Exception) {
                cb("[Q] ошибка ping: ${e.message}")
            } finally {
                isRunning = false
            }
        }
    }
}
