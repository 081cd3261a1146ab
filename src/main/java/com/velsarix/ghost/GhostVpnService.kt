package com.velsarix.ghost

import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor
import android.util.Log
import java.io.DataInputStream
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.security.cert.X509Certificate
import java.util.concurrent.atomic.AtomicLong
import javax.net.ssl.SNIHostName
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.X509TrustManager
import kotlin.concurrent.thread

/**
 * TUN-устройство и TLS-туннель до VPS. Каждый IPv4-пакет идёт одним кадром: 2 байта длины
 * (big-endian), затем сам пакет.
 */
class GhostVpnService : VpnService() {

    companion object {
        private const val TAG = "GhostVpnService"
        private const val RETRY_MS = 3000L

        /** Адрес VPS. Тесты и пример запуска направляют его на 127.0.0.1. */
        @Volatile var vpsHost = "203.0.113.10"

        @Volatile @JvmField var instance: GhostVpnService? = null

        fun getInstance() = instance

        // VPS доступен по IP под маскирующим именем, его сертификат самоподписанный: без CA и проверки имени
        private val tlsFactory = SSLContext.getInstance("TLS").apply {
            init(null, arrayOf(object : X509TrustManager {
                override fun checkClientTrusted(chain: Array<X509Certificate>?, authType: String?) {}
                override fun checkServerTrusted(chain: Array<X509Certificate>?, authType: String?) {}
                override fun getAcceptedIssuers() = arrayOf<X509Certificate>()
            }), null)
        }.socketFactory

        /** TLS поверх уже подключённого к VPS сокета, SNI = текущее маскирующее имя. */
        fun openTls(socket: Socket, port: Int): SSLSocket {
            val ssl = tlsFactory.createSocket(socket, vpsHost, port, true) as SSLSocket
            ssl.sslParameters = ssl.sslParameters.apply { serverNames = listOf(SNIHostName(DomainRotator.currentDomain)) }
            ssl.startHandshake()
            return ssl
        }
    }

    @Volatile private var started = false
    @Volatile private var vps: SSLSocket? = null
    private var tun: ParcelFileDescriptor? = null
    private val totalBytes = AtomicLong()
    private val totalPackets = AtomicLong()

    fun getTotalBytes() = totalBytes.get()
    fun getTotalPackets() = totalPackets.get()
    fun isVpsTunnelReady() = vps != null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            "com.velsarix.ghost.START" -> if (!started) start()
            "com.velsarix.ghost.STOP" -> stop()
        }
        return START_NOT_STICKY
    }

    private fun start() {
        val fd = Builder().setSession("KrumGhost").addAddress(InetAddress.getByName("10.8.0.2"), 32)
            .addRoute(InetAddress.getByName("0.0.0.0"), 0).establish()
        if (fd == null) {
            Log.e(TAG, "TUN не создан: нет VPN-разрешения")
            return
        }
        tun = fd
        started = true
        instance = this
        thread { tunToVps(FileInputStream(fd.fileDescriptor)) }
        thread { vpsToTun(FileOutputStream(fd.fileDescriptor)) }
    }

    /** Пакеты из TUN — кадрами в VPS; без туннеля пакет отбрасывается. */
    private fun tunToVps(input: FileInputStream) {
        val buf = ByteArray(32767)
        try {
            while (started) {
                val n = input.read(buf)
                if (n < 0) break
                val out = vps?.outputStream ?: continue
                if (n == 0 || (buf[0].toInt() shr 4) != 4) continue
                try {
                    out.write(byteArrayOf((n shr 8).toByte(), n.toByte()) + buf.copyOf(n))
                    out.flush()
                    count(n)
                } catch (e: Exception) {
                    Log.w(TAG, "VPS: запись не прошла: ${e.message}")
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "TUN закрыт: ${e.message}")
        }
    }

    /** Соединение с VPS; при ошибке — следующее SNI-имя и повтор через паузу, пока сервис запущен. */
    private fun vpsToTun(output: FileOutputStream) {
        while (started) {
            val socket = Socket()
            try {
                protect(socket)
                socket.connect(InetSocketAddress(vpsHost, 443), 5000)
                val ssl = openTls(socket, 443)
                vps = ssl
                Log.i(TAG, "TLS до VPS есть, SNI ${DomainRotator.currentDomain}")
                val input = DataInputStream(ssl.inputStream)
                while (started) {
                    val packet = ByteArray(input.readUnsignedShort())
                    input.readFully(packet)
                    output.write(packet)
                    count(packet.size)
                }
            } catch (e: Exception) {
                socket.close()
                vps = null
                if (!started) break
                Log.w(TAG, "VPS (${DomainRotator.currentDomain}): ${e.message}")
                DomainRotator.rotate(this)
                Thread.sleep(RETRY_MS)
            }
        }
    }

    private fun count(bytes: Int) {
        totalBytes.addAndGet(bytes.toLong())
        totalPackets.incrementAndGet()
    }

    private fun stop() {
        started = false
        try { vps?.close() } catch (_: Exception) {}
        try { tun?.close() } catch (_: Exception) {}
        vps = null
        tun = null
        instance = null
        stopSelf()
    }

    override fun onDestroy() {
        stop()
        super.onDestroy()
    }
}
