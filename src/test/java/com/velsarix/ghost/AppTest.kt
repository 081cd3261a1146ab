package com.velsarix.ghost

import android.app.Activity
import android.app.Application
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import com.velsarix.ghost.api.LicenseManager
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** Общее для тестов: все адреса — на 127.0.0.1, запуск экранов как в приложении, ожидание фоновых потоков. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun pointAtLoopback() {
        GhostVpnService.vpsHost = "127.0.0.1"
        LicenseManager.serverUrl = "http://127.0.0.1:1/api/license/verify"
        AutoUpdater.UPDATE_URLS.fill("http://127.0.0.1:1/version.json")
    }

    lateinit var controller: ActivityController<MainActivity>

    /** MainActivity за проверкой лицензии: ключ сохранён, как после LicenseActivity. */
    fun startMain(): MainActivity {
        LicenseManager.saveLicenseKey(app, "TEST-KEY")
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = controller.get()
        shadowOf(main).nextStartedActivity // запрос разрешений из onCreate
        return main
    }

    /** Запомненный ACTIVE-ответ сервера для TEST-KEY. */
    fun rememberActive(expires: Long) {
        app.getSharedPreferences("license", 0).edit().putString("active_key", "TEST-KEY").putLong("active_expires", expires).apply()
    }

    /** Экран, который запустил [from]. */
    fun <T : Activity> next(from: Activity, cls: Class<T>): T {
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(cls.name, intent.component!!.className)
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        do {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            check(System.currentTimeMillis() < end) { "не дождались: $what" }
            Thread.sleep(20)
        } while (!condition())
    }

    /** HTTP-сервер на 127.0.0.1: путь -> ответ, прочее 404. */
    fun serve(vararg routes: Pair<String, ByteArray>): HttpServer =
        HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/") { exchange ->
                exchange.requestBody.readBytes()
                val body = routes.toMap()[exchange.requestURI.path]
                exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
                exchange.responseBody.use { it.write(body ?: ByteArray(0)) }
            }
            start()
        }

    fun url(server: HttpServer, path: String) = "http://127.0.0.1:${server.address.port}$path"
}
