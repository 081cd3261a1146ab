/*
 * Runs the VPN service under Robolectric, with a shadow VpnService.Builder whose establish() gives
 * the app one end of a Unix socket pair. The test holds the other end as the TUN device and writes
 * raw IPv4 packets into it. The first test connects through MainActivity's button against a local
 * VpsStub, sends one ICMP echo, and expects the reply, the counters and a clean stop. The second
 * test runs with no VpsStub, so the connection fails and the domain must rotate.
 */
package com.velsarix.ghost

import android.net.VpnService
import android.os.ParcelFileDescriptor
import android.view.View
import android.widget.TextView
import java.io.DataInputStream
import java.io.FileDescriptor
import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import java.nio.channels.Channels
import java.nio.channels.ServerSocketChannel
import java.nio.channels.SocketChannel
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowVpnService
import stubs.VpsStub

/** Под Robolectric нет TUN: establish() отдаёт один конец пары сокетов, другой — у теста. */
@Implements(VpnService.Builder::class)
class ShadowTunBuilder {
    /**
     * Takes the private "fd" field of the JDK socket channel by reflection, so the service reads
     * and writes the same socket the test holds.
     */
    @Implementation
    fun establish() = ParcelFileDescriptor(appEnd.javaClass.getDeclaredField("fd").apply { isAccessible = true }.get(appEnd) as FileDescriptor)

    companion object {
        // Must be set before the service calls establish(); tunAndConsent sets it before each
        // test.
        lateinit var appEnd: SocketChannel
    }
}

@Config(shadows = [ShadowTunBuilder::class])
class VpnTest : AppTest() {
    private lateinit var tun: SocketChannel

    @Before
    fun tunAndConsent() {
        // A new temp directory each run gives a unique socket path.
        val path = UnixDomainSocketAddress.of(Files.createTempDirectory("tun").resolve("tun"))
        val server = ServerSocketChannel.open(StandardProtocolFamily.UNIX).bind(path)
        tun = SocketChannel.open(path)
        // The client connect above has already completed, so accept() returns at once.
        ShadowTunBuilder.appEnd = server.accept()
        // A null prepare result means consent is already granted, so connecting opens no consent
        // dialog.
        ShadowVpnService.setPrepareResult(null)
        rememberActive(System.currentTimeMillis() + 60_000)
    }

    /** Подключение, как его делает MainActivity: сервис стартует из интента, который она отправила. */
    private fun connect(main: MainActivity): ServiceController<GhostVpnService> {
        main.findViewById<View>(R.id.btnConnect).performClick()
        waitFor("запуск сервиса") { shadowOf(app).peekNextStartedService() != null }
        // Builds the service from the intent MainActivity actually sent, then creates it and
        // delivers that intent as start id 1.
        return Robolectric.buildService(GhostVpnService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
    }

    @Test
    fun connectCarriesPacketsThenDisconnects() {
        // use closes the stub's sockets when the test ends, even if an assertion fails.
        VpsStub().use {
            val main = startMain()
            val service = connect(main)
            waitFor("TLS до VPS") { text(main, R.id.tvStatus) == "СТАТУС: ПОДКЛЮЧЕН" }
            assertEquals("SNI: ${DomainRotator.currentDomain}", text(main, R.id.tvDomain))

            // ICMP echo request 10.8.0.2 -> 1.1.1.1, 540 байт
            val request = ByteArray(540)
            // 0x45 means IPv4 with a 5-word header, so the ICMP header starts at byte 20.
            request[0] = 0x45
            request[3] = 540.toByte()
            // The total length is big-endian: 540 gives 2 in byte 2 and 28 in byte 3.
            request[2] = (540 shr 8).toByte()
            request[8] = 64
            // TTL 64 and protocol 1 (ICMP); byte 20 set below to 8 makes it an echo request.
            request[9] = 1
            byteArrayOf(10, 8, 0, 2, 1, 1, 1, 1).copyInto(request, 12)
            request[20] = 8
            Channels.newOutputStream(tun).write(request)
            val reply = ByteArray(540)
            DataInputStream(Channels.newInputStream(tun)).readFully(reply)
            // Type 0 is an echo reply, and the source and destination addresses must come back
            // swapped.
            assertEquals(0, reply[20].toInt())
            assertArrayEquals(byteArrayOf(1, 1, 1, 1, 10, 8, 0, 2), reply.copyOfRange(12, 20))
            // Two packets of 540 bytes, one each way, give 1080 bytes, shown as 1 KB.
            waitFor("счётчики") { text(main, R.id.tvStats).startsWith("Трафик: 1 KB | Пакетов: 2 ") }
            assertEquals(1080L, service.get().getTotalBytes())

            // A second click while connected sends the STOP action, which is fed to the same
            // controller as start id 2.
            main.findViewById<View>(R.id.btnConnect).performClick()
            val stop = shadowOf(app).nextStartedService
            assertEquals("com.velsarix.ghost.STOP", stop.action)
            service.withIntent(stop).startCommand(0, 2)
            assertNull(GhostVpnService.instance)
            assertTrue(shadowOf(service.get()).isStoppedBySelf)
            assertEquals("СТАТУС: ОТКЛЮЧЕН", text(main, R.id.tvStatus))
        }
    }

    @Test
    fun refusedVpsMovesToNextDomain() {
        val main = startMain()
        val first = DomainRotator.currentDomain
        val service = connect(main)
        // No VpsStub is listening, so the connection is refused and the rotator must move past the
        // first domain.
        waitFor("смена домена") { DomainRotator.currentDomain != first }
        waitFor("статус") { text(main, R.id.tvStatus) == "СТАТУС: ПОИСК ОБХОДА…" }
        controller.pause().stop().destroy()
        // The stats text is cleared after the activity is destroyed; it must stay empty through
        // three seconds of main-looper time, so no further updates reach that activity's views.
        main.findViewById<TextView>(R.id.tvStats).text = ""
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
        assertEquals("", text(main, R.id.tvStats))
        // Running init again must not bring back the first domain, so the switch survives a
        // reload.
        DomainRotator.init(app)
        assertNotEquals(first, DomainRotator.currentDomain)
        service.destroy()
    }
}
