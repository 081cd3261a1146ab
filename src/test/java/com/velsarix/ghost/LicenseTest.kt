package com.velsarix.ghost

import android.view.View
import android.widget.EditText
import com.velsarix.ghost.api.LicenseManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService
import stubs.LicenseStub

class LicenseTest : AppTest() {

    private fun connect(main: MainActivity) {
        main.findViewById<View>(R.id.btnConnect).performClick()
        waitFor("ответ лицензии") { main.findViewById<View>(R.id.btnConnect).isEnabled }
    }

    private fun reasonAfterConnect(): String {
        val main = startMain()
        connect(main)
        assertTrue(main.isFinishing)
        return text(next(main, LicenseActivity::class.java), R.id.tvReason)
    }

    @Test
    fun firstStartAsksForKeyThenOpensMain() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(main.isFinishing)
        val license = next(main, LicenseActivity::class.java)
        assertEquals("Введите лицензионный ключ, чтобы начать.", text(license, R.id.tvReason))

        license.findViewById<View>(R.id.btnActivate).performClick()
        assertEquals("Введите ключ", ShadowToast.getTextOfLatestToast())
        assertFalse(license.isFinishing)

        license.findViewById<EditText>(R.id.etKey).setText(" KEY-1 ")
        license.findViewById<View>(R.id.btnActivate).performClick()
        assertEquals("KEY-1", LicenseManager.getLicenseKey(app))
        assertTrue(license.isFinishing)
        next(license, MainActivity::class.java)
    }

    @Test
    fun refusingServerLeadsToInvalidScreen() {
        val server = LicenseStub.start()
        try {
            LicenseManager.serverUrl = LicenseStub.url(server)
            assertEquals("Ключ недействителен. Проверьте его и введите снова.", reasonAfterConnect())
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun serverAnswersAndOfflineRules() {
        val reasons = mapOf(
            "expired" to "Подписка истекла. Введите новый ключ.",
            "device_limit" to "Превышен лимит устройств для этого ключа.",
            "blocked" to "Аккаунт заблокирован.",
            "no_such_status" to "Ключ недействителен. Проверьте его и введите снова.",
        )
        for ((status, reason) in reasons) {
            val server = serve("/verify" to """{"status":"$status","tariff":"pro"}""".toByteArray())
            LicenseManager.serverUrl = url(server, "/verify")
            assertEquals(reason, reasonAfterConnect())
            server.stop(0)
        }

        // Сервер недоступен (127.0.0.1:1): без запомненного ACTIVE-ответа — NETWORK_ERROR, экран остаётся
        val now = System.currentTimeMillis()
        for (expires in listOf(null, now - 1000)) {
            expires?.let(::rememberActive)
            val main = startMain()
            connect(main)
            assertEquals("Нет интернета. Проверьте соединение.", ShadowToast.getTextOfLatestToast())
            assertFalse(main.isFinishing)
        }

        // Запомненный ACTIVE для этого ключа, срок впереди — OFFLINE, VPN запускается
        rememberActive(now + 60_000)
        ShadowVpnService.setPrepareResult(null)
        val main = startMain()
        connect(main)
        assertTrue(text(main, R.id.tvLogs).contains("[+] Лицензия ok"))
        assertEquals("com.velsarix.ghost.START", shadowOf(app).nextStartedService.action)

        // ... но не для другого ключа
        LicenseManager.saveLicenseKey(app, "OTHER-KEY")
        main.findViewById<View>(R.id.btnConnect).performClick() // отключить
        connect(main)
        assertEquals("Нет интернета. Проверьте соединение.", ShadowToast.getTextOfLatestToast())
    }
}
