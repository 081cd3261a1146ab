// A plain stand-in for the vendor's VPS, for tests and the start on loopback only; not the real server.
// TLS :443 answers ICMP echo requests that come in tunnel frames; UDP :443 echoes PING datagrams and
// relays CONNECT datagrams; TLS :8443 relays a CONNECT stream. Relays go to `upstream` when given
// (this machine has no internet), else to the host:port named in CONNECT.
// By hand: mvn test-compile org.codehaus.mojo:exec-maven-plugin:3.6.4:java -Dexec.classpathScope=test
//   -Dexec.mainClass=stubs.VpsStubKt [-Dexec.args=UPSTREAM_HOST:PORT]
package stubs

import java.io.Closeable
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.concurrent.thread

class VpsStub(private val upstream: InetSocketAddress? = null, tunnelPort: Int = 443, webPort: Int = 8443) : Closeable {
    private val loopback = InetAddress.getLoopbackAddress()
    private val tunnel = tls.createServerSocket(tunnelPort, 50, loopback)
    private val web = tls.createServerSocket(webPort, 50, loopback)
    private val udp = DatagramSocket(InetSocketAddress(loopback, tunnelPort))

    init {
        accept(tunnel, ::tunnel)
        accept(web, ::relayStream)
        thread(isDaemon = true) { runCatching { while (true) datagram() } }
    }

    private fun accept(server: ServerSocket, handle: (Socket) -> Unit) = thread(isDaemon = true) {
        runCatching { while (true) server.accept().let { thread(isDaemon = true) { runCatching { it.use(handle) } } } }
    }

    /** Tunnel frames: 2-byte length, IPv4 packet. Echo requests get their reply; other packets are dropped. */
    private fun tunnel(client: Socket) {
        val input = DataInputStream(client.getInputStream())
        val output = DataOutputStream(client.getOutputStream())
        while (true) {
            val p = ByteArray(input.readUnsignedShort()).also { input.readFully(it) }
            val ihl = (p[0].toInt() and 15) * 4
            if (p[9].toInt() != 1 || p[ihl].toInt() != 8) continue
            for (i in 12 until 16) p[i] = p[i + 4].also { p[i + 4] = p[i] }
            p[ihl] = 0
            checksum(p, ihl, p.size, ihl + 2)
            checksum(p, 0, ihl, 10)
            output.writeShort(p.size)
            output.write(p)
            output.flush()
        }
    }

    private fun checksum(p: ByteArray, from: Int, to: Int, at: Int) {
        p[at] = 0
        p[at + 1] = 0
        var sum = 0
        for (i in from until to step 2) sum += (p[i].toInt() and 255 shl 8) + (if (i + 1 < to) p[i + 1].toInt() and 255 else 0)
        while (sum shr 16 != 0) sum = (sum and 0xffff) + (sum shr 16)
        p[at] = (sum.inv() shr 8).toByte()
        p[at + 1] = sum.inv().toByte()
    }

    private fun datagram() {
        val packet = DatagramPacket(ByteArray(65535), 65535)
        udp.receive(packet)
        val text = String(packet.data, 0, packet.length, Charsets.ISO_8859_1)
        val from = packet.socketAddress
        if (text.startsWith("PING ")) udp.send(DatagramPacket(packet.data, packet.length, from))
        if (!text.startsWith("CONNECT ")) return
        thread(isDaemon = true) {
            runCatching {
                connect(text.substringBefore('\n')).use { target ->
                    target.getOutputStream().write(text.substringAfter('\n').toByteArray(Charsets.ISO_8859_1))
                    val answer = target.getInputStream().readBytes()
                    for (i in answer.indices step 1200) udp.send(DatagramPacket(answer, i, minOf(1200, answer.size - i), from))
                }
            }
            udp.send(DatagramPacket(ByteArray(0), 0, from))
        }
    }

    private fun relayStream(client: Socket) {
        val input = client.getInputStream()
        val line = generateSequence { input.read() }.takeWhile { it >= 0 && it != '\n'.code }.map { it.toChar() }.joinToString("")
        connect(line).use { target ->
            thread(isDaemon = true) { runCatching { input.copyTo(target.getOutputStream()) } }
            target.getInputStream().copyTo(client.getOutputStream())
        }
    }

    private fun connect(line: String): Socket {
        val (host, port) = line.removePrefix("CONNECT ").trim().split(':')
        return Socket().apply { connect(upstream ?: InetSocketAddress(host, port.toInt()), 5000) }
    }

    override fun close() {
        tunnel.close()
        web.close()
        udp.close()
    }

    companion object {
        /** Its key pair comes from the JDK's keytool, made anew for each run. */
        private val tls by lazy {
            val store = File.createTempFile("vps", ".p12").apply { delete(); deleteOnExit() }
            val keytool = File(System.getProperty("java.home"), "bin/keytool").path
            ProcessBuilder(keytool, "-genkeypair", "-keyalg", "RSA", "-alias", "vps", "-dname", "CN=vps", "-validity", "2",
                "-storetype", "PKCS12", "-keystore", store.path, "-storepass", "vpsstub").start().waitFor()
            val keys = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, "vpsstub".toCharArray()) } }
            val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, "vpsstub".toCharArray()) }
            SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }.serverSocketFactory
        }
    }
}

fun main(args: Array<String>) {
    val upstream = args.firstOrNull()?.split(':')?.let { InetSocketAddress(it[0], it[1].toInt()) }
    VpsStub(upstream)
    println("VPS stand-in on 127.0.0.1: TLS :443, UDP :443, TLS :8443")
    Thread.currentThread().join()
}
