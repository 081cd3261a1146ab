// A plain stand-in for the vendor's licence server, on loopback only: it answers every request
// {"status":"invalid"}, so it always refuses. By hand: the exec line of VpsStub.kt with
// -Dexec.mainClass=stubs.LicenseStubKt; it prints its URL.
package stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress

object LicenseStub {
    fun start(): HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { exchange ->
            exchange.requestBody.readBytes()
            val body = """{"status":"invalid"}""".toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        start()
    }

    fun url(server: HttpServer) = "http://127.0.0.1:${server.address.port}/api/license/verify"
}

fun main() {
    println(LicenseStub.url(LicenseStub.start()))
}
