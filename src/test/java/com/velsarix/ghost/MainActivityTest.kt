package com.velsarix.ghost

import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

class MainActivityTest : AppTest() {

    @Test
    fun tetherHelpOpensFdroidOrSaysAppMissing() {
        val main = startMain()
        main.findViewById<View>(R.id.btnTether).performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        val view = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("https://f-droid.org/packages/be.mygod.vpnhotspot/", view.dataString)

        main.findViewById<View>(R.id.btnTether).performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals("VPN Hotspot не установлен — открой F-Droid", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun longPressOnStatusTogglesDiagnosticsAndLog() {
        val main = startMain()
        val views = listOf(R.id.btnQuantum, R.id.btnQuantumWeb, R.id.btnQuantumWebTcp, R.id.labelLogs, R.id.scrollLogs)
            .map { main.findViewById<View>(it) }
        for (expected in listOf(View.VISIBLE, View.GONE)) {
            main.findViewById<View>(R.id.tvStatus).performLongClick()
            assertTrue(views.all { it.visibility == expected })
        }
    }

    @Test
    fun longPressOnLogCopiesLogAndCrashTail() {
        File(app.filesDir, "logs").mkdirs()
        File(app.filesDir, "logs/crash.log").writeText("old".repeat(2000) + "LAST")
        val main = startMain()
        waitFor("журнал") { text(main, R.id.tvLogs).contains("KrumGhost v4.1.0") }
        main.findViewById<View>(R.id.tvLogs).performLongClick()
        val clip = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString()
        assertTrue(clip.startsWith(text(main, R.id.tvLogs)))
        assertEquals(3000, clip.substringAfter("=== CRASH LOG ===\n").length)
        assertTrue(clip.endsWith("LAST"))
    }

    @Test
    fun uncaughtExceptionIsLoggedAndShownOnNextStart() {
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        var passedOn: Throwable? = null
        Thread.setDefaultUncaughtExceptionHandler { _, e -> passedOn = e }
        try {
            repeat(2) { startMain() }
            val boom = IllegalStateException("boom")
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), boom)
            assertSame(boom, passedOn)
            val crash = File(app.filesDir, "logs/crash.log").readText()
            assertEquals(1, crash.split("Error: boom").size - 1)
            val next = startMain()
            waitFor("крэш в журнале") { text(next, R.id.tvLogs).contains("=== ПРЕДЫДУЩИЙ КРЭШ ===") }
            assertTrue(text(next, R.id.tvLogs).contains(crash.takeLast(1000)))
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous)
        }
    }
}
