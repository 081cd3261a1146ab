package com.velsarix.ghost

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.velsarix.ghost.api.LicenseManager
import org.junit.Test
import org.robolectric.Robolectric
import stubs.LicenseStub
import stubs.VpsStub

/**
 * Запуск приложения под Robolectric вместо телефона: mvn test -Dtest=StartApp [-Dkey=КЛЮЧ].
 * Заглушки VPS и сервера лицензий — на 127.0.0.1; печатает верхний экран и его тексты.
 */
class StartApp : AppTest() {

    private fun texts(view: View): List<String> = when (view) {
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        is TextView -> listOf(view.text.toString())
        else -> emptyList()
    }

    @Test
    fun start() {
        val license = LicenseStub.start()
        VpsStub().use {
            LicenseManager.serverUrl = LicenseStub.url(license)
            AutoUpdater.UPDATE_URLS.fill(url(license, "/version.json"))
            var top: Activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            if (top.isFinishing) top = next(top, LicenseActivity::class.java)
            val key = System.getProperty("key")
            if (top is LicenseActivity && !key.isNullOrBlank()) {
                top.findViewById<EditText>(R.id.etKey).setText(key)
                top.findViewById<View>(R.id.btnActivate).performClick()
                top = next(top, MainActivity::class.java)
            }
            waitFor("журнал") { top !is MainActivity || text(top, R.id.tvLogs).contains("Нажми") }
            println("== ${top.javaClass.simpleName}")
            texts(top.window.decorView).filter { it.isNotBlank() }.forEach(::println)
        }
        license.stop(0)
    }
}
