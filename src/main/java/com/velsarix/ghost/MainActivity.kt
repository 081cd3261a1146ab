/*
 * Runs the main screen of a VPN client. It sends the user to the license screen when no key is
 * stored, installs a process-wide crash logger, and wires buttons that verify the license, obtain
 * VPN consent and send start or stop intents to GhostVpnService. Connection state lives in
 * isConnected: startVpn sets it before scheduling a 4 s launch check and a 2 s stats poll on the
 * main-looper handler, and both stop acting once stopVpn clears it. All log text goes through
 * log(), which posts to that same handler and caps the buffer size.
 */
package com.velsarix.ghost

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Button
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import com.velsarix.ghost.api.LicenseManager
import java.io.File
import java.util.Date

class MainActivity : Activity() {

    /**
     * Companion state outlives any single activity, so crashHandler still points at the handler
     * set by an earlier onCreate when the activity is recreated.
     */
    companion object {
        const val VPN_REQUEST_CODE = 1
        /**
         * Set only after the layout is inflated and cleared in onDestroy, so it stays null when
         * the license gate returns early.
         */
        var instance: MainActivity? = null
        private var crashHandler: Thread.UncaughtExceptionHandler? = null
    }

    /**
     * Main-looper handler that runs every log append, the delayed launch check and the stats poll;
     * onDestroy removes everything queued on it.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * True from startVpn until stopVpn. Queued callbacks re-check it, so a stop cancels their
     * effect even while they are still pending.
     */
    private var isConnected = false

    private lateinit var btnConnect: Button
    private lateinit var btnUpdate: Button
    private lateinit var btnTether: Button
    private lateinit var btnQuantum: Button
    private lateinit var btnQuantumWeb: Button
    private lateinit var btnQuantumWebTcp: Button

    private lateinit var tvStatus: TextView
    private lateinit var tvDomain: TextView
    private lateinit var tvStats: TextView
    private lateinit var tvLogs: TextView
    private lateinit var scrollLogs: ScrollView
    private lateinit var labelLogs: TextView

    /**
     * Written only inside handler.post in log(), and read by the long-press copy, so it is only
     * touched on the main thread.
     */
    private val logBuilder = StringBuilder()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // === PROTECTION: Check License ===
        if (LicenseManager.getLicenseKey(this).isNullOrBlank()) {
            // Returning before setContentView leaves every lateinit view unassigned, and neither
            // the crash handler nor instance is set.
            LicenseActivity.startAndFinish(this, "first_run")
            return
        }

        // Global crash handler
        val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
        // This wraps whatever handler was installed before, unless it is the one an earlier onCreate
        // installed, so crash entries are written once before the previous handler sees the
        // exception. It holds only the log folder, not this activity.
        val logDir = File(filesDir, "logs")
        // When the current default is the handler stored at the end of the last onCreate, nothing
        // is wrapped. Otherwise a new wrapper is installed, and the next line records whichever
        // handler is now the default.
        if (crashHandler == null || defaultHandler !== crashHandler) Thread.setDefaultUncaughtExceptionHandler { t, e ->
            try {
                logDir.mkdirs()
                val crashFile = File(logDir, "crash.log")
                // The stack trace is cut to its first 2000 characters, and a null message prints
                // as "null".
                crashFile.appendText("\n=== CRASH ${Date()} ===\nThread: ${t.name}\nError: ${e.message}\nStack: ${e.stackTraceToString().take(2000)}\n")
            } catch (_: Exception) {}
            // When no handler existed before, the exception stops here after being logged.
            defaultHandler?.uncaughtException(t, e) // pass to default (crash)
        }
        crashHandler = Thread.getDefaultUncaughtExceptionHandler()

        setContentView(R.layout.activity_main)
        instance = this

        // Runtime permissions
        val perms = mutableListOf<String>()
        perms.add(Manifest.permission.READ_PHONE_STATE)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            perms.add(Manifest.permission.POST_NOTIFICATIONS)
        }
        // Nothing waits for the permission result; setup carries on whether or not the user grants
        // it.
        requestPermissions(perms.toTypedArray(), 101)

        btnConnect = findViewById(R.id.btnConnect)
        btnUpdate = findViewById(R.id.btnUpdate)
        btnTether = findViewById(R.id.btnTether)
        btnQuantum = findViewById(R.id.btnQuantum)
        btnQuantumWeb = findViewById(R.id.btnQuantumWeb)
        btnQuantumWebTcp = findViewById(R.id.btnQuantumWebTcp)
        tvStatus = findViewById(R.id.tvStatus)
        tvDomain = findViewById(R.id.tvDomain)
        tvStats = findViewById(R.id.tvStats)
        tvLogs = findViewById(R.id.tvLogs)
        scrollLogs = findViewById(R.id.scrollLogs)
        labelLogs = findViewById(R.id.labelLogs)

        btnConnect.setOnClickListener { toggleConnection() }
        btnUpdate.setOnClickListener {
            AutoUpdater.checkForUpdates(this, true)
        }
        btnTether.setOnClickListener { showTetherHelpDialog() }
        btnQuantum.setOnClickListener { startQuantumPing() }
        btnQuantumWeb.setOnClickListener { startQuantumWeb() }
        btnQuantumWebTcp.setOnClickListener { startQuantumWebTcp() }

        // The three diagnostic buttons start hidden and only appear together with the log area
        // through the long press below.
        btnQuantum.visibility = android.view.View.GONE
        btnQuantumWeb.visibility = android.view.View.GONE
        btnQuantumWebTcp.visibility = android.view.View.GONE

        tvStatus.isLongClickable = true
        tvStatus.setOnLongClickListener {
            // The log label's visibility decides the direction, so all five views flip together on
            // each long press.
            val show = labelLogs.visibility == android.view.View.GONE
            val vis = if (show) android.view.View.VISIBLE else android.view.View.GONE
            btnQuantum.visibility = vis
            btnQuantumWeb.visibility = vis
            btnQuantumWebTcp.visibility = vis
            labelLogs.visibility = vis
            scrollLogs.visibility = vis
            Toast.makeText(this, if (show) "Журнал и диагностика: показаны" else "Журнал скрыт (удержи «СТАТУС» снова)", Toast.LENGTH_SHORT).show()
            true
        }
        tvLogs.setOnLongClickListener {
            val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            var text = logBuilder.toString()
            val crashFile = File(filesDir, "logs/crash.log")
            if (crashFile.exists()) {
                // Only the last 3000 characters of the crash file are added to the copied text.
                text += "\n=== CRASH LOG ===\n" + crashFile.readText().takeLast(3000)
            }
            clipboard.setPrimaryClip(ClipData.newPlainText("KrumGhost Logs", text))
            Toast.makeText(this, "Логи скопированы в буфер обмена", Toast.LENGTH_SHORT).show()
            true
        }

        // Show last crash if exists
        val crashFile = File(filesDir, "logs/crash.log")
        if (crashFile.exists()) {
            // Only the last 1000 characters are shown at startup, wrapped in marker lines so they
            // stand apart from the session log.
            val crashText = crashFile.readText().takeLast(1000)
            if (crashText.isNotBlank()) {
                log("=== ПРЕДЫДУЩИЙ КРЭШ ===")
                log(crashText)
                log("=== КОНЕЦ КРЭШ ЛОГА ===")
            }
        }

        // Initialised before statusReport is read on the next lines; startVpn initialises it again
        // before each connection.
        DomainRotator.init(this)
        log("[*] KrumGhost v4.1.0 [SWARM / slim]")
        log("[*] VPS: ${GhostVpnService.vpsHost}:443")
        log("[*] ${DomainRotator.statusReport}")
        log("[*] Нажми 'ВКЛЮЧИТЬ ЗАЩИТУ' для запуска")

        // Initial update check
        AutoUpdater.checkForUpdates(this, false)
    }

    /**
     * The positive button opens the package's web page. The neutral button launches the app by
     * package name, or shows a toast when it is not installed.
     */
    private fun showTetherHelpDialog() {
        AlertDialog.Builder(this)
            .setTitle("Раздача интернета через VPN")
            .setMessage(
                "Стандартный Android не отправляет трафик точки доступа в VPN: трафик гостей идёт в интернет мимо KrumGhost.\n\n" +
                "Чтобы раздача шла через этот VPN:\n" +
                "• нужен root и приложение VPN Hotspot (NAT wlan→tun). После установки включи KrumGhost, затем в VPN Hotspot включи раздачу для нужного интерфейса.\n\n" +
                "SOCKS5 в KrumGhost (порт 17101, без root): слушает на 0.0.0.0 — на госте укажи прокси IP шлюза телефона (часто 192.168.43.1) и этот порт. Пока CONNECT отвечает отказом: инжект сырого IPv4 в ghost-туннель в работе (см. GhostSocks5Server.kt в репо).\n\n" +
                "Без root полностью «прокинуть» весь Wi‑Fi в VPN нельзя — только USB‑модем к ПК и прокси/VPN на компьютере, либо VPN на роутере."
            )
            .setPositiveButton("Открыть VPN Hotspot (F-Droid)") { _, _ ->
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://f-droid.org/packages/be.mygod.vpnhotspot/")))
            }
            .setNeutralButton("Запустить приложение") { _, _ ->
                val launch = packageManager.getLaunchIntentForPackage("be.mygod.vpnhotspot")
                if (launch != null) {
                    startActivity(launch)
                } else {
                    Toast.makeText(this, "VPN Hotspot не установлен — открой F-Droid", Toast.LENGTH_LONG).show()
                }
            }
            .setNegativeButton("Закрыть", null)
            .show()
    }

    /**
     * The isRunning guard stops a second run from starting while one is active. Messages go
     * straight to log(), which already posts to the main handler.
     */
    private fun startQuantumPing() {
        if (QuantumDiagnostic.isRunning) {
            Toast.makeText(this, "Quantum ping уже идёт", Toast.LENGTH_SHORT).show()
            return
        }
        log("[Q] запускаю quantum-ping в фоне...")
        QuantumDiagnostic.run(this) { msg -> log(msg) }
    }

    private fun startQuantumWeb() {
        if (QuantumWebTest.isRunning) {
            Toast.makeText(this, "Quantum web уже идёт", Toast.LENGTH_SHORT).show()
            return
        }
        log("[Q] запускаю quantum-web test (neverssl.com через Rust-туннель)...")
        // Each message is posted to the main handler here, and log() posts it again, so it shows
        // up two main-loop turns later.
        QuantumWebTest.run(this) { msg ->
            handler.post { log(msg) }
        }
    }

    private fun startQuantumWebTcp() {
        if (QuantumTcpWebTest.isRunning) {
            Toast.makeText(this, "Quantum web (TCP) уже идёт", Toast.LENGTH_SHORT).show()
            return
        }
        log("[Qt] запускаю quantum-web-TCP test (TLS :8443, fallback для сетей без UDP)...")
        QuantumTcpWebTest.run(this) { msg ->
            handler.post { log(msg) }
        }
    }

    /**
     * Connecting takes three steps: async license check, then VPN consent, then startVpn.
     * Disconnecting calls stopVpn directly with no check.
     */
    private fun toggleConnection() {
        if (!isConnected) {
            // === VERIFY LICENSE BEFORE CONNECTING ===
            log("[*] Проверяю лицензию...")
            // Disabled while verification runs so repeated taps cannot start several checks; every
            // result re-enables it.
            btnConnect.isEnabled = false
            LicenseManager.verifyAsync(this) { result ->
                btnConnect.isEnabled = true
                when (result.status) {
                    // OFFLINE is treated the same as ACTIVE, so a cached license can still
                    // connect.
                    LicenseManager.Status.ACTIVE, LicenseManager.Status.OFFLINE -> {
                        // All good — proceed with VPN
                        log("[+] Лицензия ok (тариф: ${result.tariffName})")
                        // A null intent means VPN consent is already granted. Otherwise the system
                        // dialog opens and onActivityResult finishes the start.
                        val prepareIntent = VpnService.prepare(this)
                        if (prepareIntent != null) {
                            @Suppress("DEPRECATION")
                            startActivityForResult(prepareIntent, VPN_REQUEST_CODE)
                        } else {
                            startVpn()
                        }
                    }
                    LicenseManager.Status.EXPIRED -> {
                        log("[X] Подписка истекла")
                        LicenseActivity.startAndFinish(this, "expired")
                    }
                    LicenseManager.Status.INVALID -> {
                        log("[X] Лицензия невалидна")
                        LicenseActivity.startAndFinish(this, "invalid")
                    }
                    LicenseManager.Status.DEVICE_LIMIT -> {
                        log("[X] Превышен лимит устройств")
                        LicenseActivity.startAndFinish(this, "device_limit")
                    }
                    LicenseManager.Status.BLOCKED -> {
                        log("[X] Аккаунт заблокирован")
                        LicenseActivity.startAndFinish(this, "blocked")
                    }
                    LicenseManager.Status.NETWORK_ERROR -> {
                        // Stays on this screen without starting anything, so the user can tap
                        // again once the network is back.
                        Toast.makeText(this, "Нет интернета. Проверьте соединение.", Toast.LENGTH_LONG).show()
                        log("[X] Нет сети для проверки")
                    }
                    LicenseManager.Status.UNSET -> {
                        LicenseActivity.startAndFinish(this, "first_run")
                    }
                }
            }
        } else {
            stopVpn()
        }
    }

    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any other request code or a cancelled dialog falls through to the denial message.
        if (requestCode == VPN_REQUEST_CODE && resultCode == RESULT_OK) {
            startVpn()
        } else {
            log("[X] VPN-разрешение отклонено пользователем")
        }
    }

    private fun startVpn() {
        // Set first, so the delayed launch check and the stats poll pass their guards.
        isConnected = true
        DomainRotator.init(this)
        log("[*] ${DomainRotator.statusReport}")
        btnConnect.text = "ОТКЛЮЧИТЬ"
        btnConnect.setBackgroundColor(resources.getColor(R.color.neon_red, null))
        tvStatus.text = "СТАТУС: ПОДКЛЮЧЕНИЕ..."
        tvStatus.setTextColor(resources.getColor(R.color.neon_yellow, null))
        log("[*] Отправляю запрос на запуск VPN сервиса...")

        val intent = Intent(this, GhostVpnService::class.java).apply {
            action = "com.velsarix.ghost.START"
        }
        startService(intent)

        // If the user stops the VPN within 4000 ms, the check does nothing. Otherwise a still-null
        // service instance marks the launch as failed.
        handler.postDelayed({
            if (!isConnected) return@postDelayed
            if (GhostVpnService.instance == null) {
                tvStatus.text = "СТАТУС: ОШИБКА ЗАПУСКА"
                tvStatus.setTextColor(resources.getColor(R.color.neon_red, null))
                log("[X] VPN сервис не запустился. См. логи.")
            } else {
                log("[*] Сервис работает. Пока нет TLS до VPS — статус «ПОИСК ОБХОДА» (пакеты = 0 норма).")
            }
        }, 4000)

        // Starts the 2 s poll that moves the status between "searching" and "connected" once the
        // service reports its tunnel ready.
        startStatsUpdater()
    }

    private fun stopVpn() {
        // Clearing the flag makes any queued poll or launch check skip its work and stop
        // rescheduling.
        isConnected = false
        btnConnect.text = "ВКЛЮЧИТЬ ЗАЩИТУ"
        btnConnect.setBackgroundColor(resources.getColor(R.color.neon_green, null))
        tvStatus.text = "СТАТУС: ОТКЛЮЧЕН"
        tvStatus.setTextColor(resources.getColor(R.color.neon_red, null))
        tvDomain.text = "Маскировка: —"
        tvStats.text = "Трафик: 0 KB | Пакетов: 0 · v4.1.0"

        val intent = Intent(this, GhostVpnService::class.java).apply {
            action = "com.velsarix.ghost.STOP"
        }
        // The stop is sent as an action on startService, the same way START is sent, so the
        // service sorts out the two by intent action.
        startService(intent)
        log("[X] VPN остановлен")
    }

    /**
     * Safe to call from any thread, because the append and view update run inside handler.post.
     */
    fun log(msg: String) {
        handler.post {
            logBuilder.append(msg).append('\n')

            // Once over 8000 chars, keep only the last 5000
            if (logBuilder.length > 8000) {
                // Example: at 8003 characters keepFrom is 3003, so the last 5000 characters stay.
                // The text may then start in the middle of a line.
                val keepFrom = logBuilder.length - 5000
                val tail = logBuilder.substring(keepFrom)
                logBuilder.clear()
                logBuilder.append(tail)
            }
            tvLogs.text = logBuilder.toString()
            // Posted to the scroll view so the scroll runs after the new text has been laid out.
            scrollLogs.post { scrollLogs.fullScroll(ScrollView.FOCUS_DOWN) }
        }
    }

    private fun startStatsUpdater() {
        // This poll reschedules itself every 2 s for as long as isConnected holds, until onDestroy.
        if (!isConnected) return
        handler.postDelayed({
            if (isConnected) {
                val service = GhostVpnService.instance
                if (service != null) {
                    // Integer division, so 1500 bytes shows as 1 KB and anything under 1024 shows
                    // 0.
                    val kb = service.getTotalBytes() / 1024
                    // Drives both the stats suffix and the colour of the status line: green
                    // "connected" when the tunnel is ready, yellow "searching" otherwise.
                    val tlsOk = service.isVpsTunnelReady()
                    tvStats.text = if (tlsOk) {
                        "Трафик: ${kb} KB | Пакетов: ${service.getTotalPackets()} · v4.1.0"
                    } else {
                        "Трафик: ${kb} KB | Пакетов: ${service.getTotalPackets()} · v4.1.0 · ждём VPS (РОЙ)…"
                    }
                    tvDomain.text = "SNI: ${DomainRotator.currentDomain}"
                    if (tlsOk) {
                        tvStatus.text = "СТАТУС: ПОДКЛЮЧЕН"
                        tvStatus.setTextColor(resources.getColor(R.color.neon_green, null))
                    } else {
                        tvStatus.text = "СТАТУС: ПОИСК ОБХОДА…"
                        tvStatus.setTextColor(resources.getColor(R.color.neon_yellow, null))
                    }
                }
                // Rescheduled even when the service instance is null, so the display picks up once
                // the service appears.
                startStatsUpdater()
            }
        }, 2000)
    }

    override fun onDestroy() {
        instance = null
        // Removing every callback ends the stats poll and any pending launch check, so none of
        // them touch views after the activity is gone.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }
}
