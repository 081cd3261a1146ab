/*
 * Checks the updater's safety steps: manifests with no signature or a wrong one are refused, and a
 * downloaded APK is only kept and handed to the installer when its SHA-256 matches the manifest.
 * The first test points all three update URLs at a local server and drives the update button on
 * the main screen. The second test calls the private download method directly through reflection,
 * once for each hash case.
 */
package com.velsarix.ghost

import android.content.Context
import android.content.Intent
import android.view.View
import java.io.File
import java.security.MessageDigest
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

class UpdateTest : AppTest() {

    @Test
    fun unsignedAndBadlySignedManifestsAreRefused() {
        // The JSON is left open so each served variant can add its own ending: one closes it at
        // once, the other adds a "signature" field first.
        val manifest = """{"versionCode":99999,"versionName":"9.9","url":"http://127.0.0.1:1/app.apk","sha256":"00""""
        val server = serve(
            "/unsigned.json" to "$manifest}".toByteArray(),
            "/badsig.json" to "$manifest,\"signature\":\"AAAA\"}".toByteArray(),
        )
        AutoUpdater.UPDATE_URLS[0] = url(server, "/unsigned.json")
        AutoUpdater.UPDATE_URLS[1] = url(server, "/badsig.json")
        // Nothing is served at this path, so the third attempt must log HTTP 404.
        AutoUpdater.UPDATE_URLS[2] = url(server, "/missing.json")
        val main = startMain()
        main.findViewById<View>(R.id.btnUpdate).performClick()
        // The waited-for toast is the last one, shown after every URL has failed; the
        // bad-signature toast must have appeared before it.
        waitFor("все URL") { ShadowToast.getTextOfLatestToast() == "Не удалось проверить обновления" }
        assertTrue(ShadowToast.showedToast("Ошибка: подпись обновления не сходится"))
        val log = ShadowLog.getLogsForTag("AutoUpdater").map { it.msg }
        assertTrue(log.contains("Отказ: version.json без подписи (signature)"))
        assertTrue(log.contains("Ошибка ${AutoUpdater.UPDATE_URLS[2]}: HTTP 404"))
        server.stop(0)
    }

    @Test
    fun downloadChecksSha256ThenStartsInstaller() {
        val apk = "APK".repeat(1000).toByteArray()
        val server = serve("/app.apk" to apk)
        val install = AutoUpdater::class.java.getDeclaredMethod(
            "downloadAndInstall", Context::class.java, String::class.java, String::class.java, String::class.java,
        ).apply { isAccessible = true }
        val target = File(app.getExternalFilesDir(null), "update.apk")
        // Uppercase hex of the real digest, the only one of the three expected values that should
        // pass.
        val sha = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02X".format(it) }
        // The correct hash comes last, so the installer intent and the kept file can be checked
        // after the loop.
        for ((expected, toast) in listOf("" to "Ошибка: manifest без sha256", "0".repeat(64) to "Ошибка: файл повреждён", sha to "Установка v9.9...")) {
            install.invoke(AutoUpdater, app, url(server, "/app.apk"), expected, "9.9")
            waitFor(toast) { ShadowToast.getTextOfLatestToast() == toast }
            // The file must exist only when the hash matched; after an empty or wrong hash it must
            // be absent.
            assertEquals(expected == sha, target.exists())
        }
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertEquals("content://com.velsarix.ghost.provider/updates/update.apk", intent.dataString)
        assertArrayEquals(apk, target.readBytes())
        server.stop(0)
    }
}
