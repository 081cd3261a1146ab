package com.velsarix.ghost

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.Log
import android.widget.Toast
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * Manifest URLs tried in order. Only an exception moves on to the next one; any URL that returns a
 * validly signed manifest ends the search.
 */
object AutoUpdater {
    private const val TAG = "AutoUpdater"
    val UPDATE_URLS = arrayOf(
        "https://update.vendor.example/version.json",
        "https://vendor.example/version.json",
        "http://203.0.113.10:8080/version.json",
        "http://203.0.113.10/version.json",
    )

    /**
     * 300_000 ms is five minutes between background checks. A check with showToast = true ignores
     * this limit.
     */
    private const val CHECK_COOLDOWN_MS = 300_000L
    private var lastCheckTime = 0L

    @Volatile var isUpdating = false

    @Suppress("DEPRECATION")
    internal fun getCurrentVersionCode(context: Context): Int {
        // Returns 0 on failure, so any positive server versionCode counts as newer.
        return try {
            val info = context.packageManager.getPackageInfo(context.packageName, 0)
            // toInt() keeps only the low 32 bits of longVersionCode, so the result matches the Int
            // compared in checkUrl.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode.toInt()
            else info.versionCode
        } catch (e: Exception) {
            Log.e(TAG, "Не удалось получить versionCode", e)
            0
        }
    }

    /**
     * Проверяет сервер обновлений на новую версию. Если нашли — скачивает APK и открывает установщик.
     *
     * @param showToast если true — показать статус через Toast (без учёта cooldown)
     */
    fun checkForUpdates(context: Context, showToast: Boolean = false) {
        val now = System.currentTimeMillis()
        if (!showToast && now - lastCheckTime < CHECK_COOLDOWN_MS) {
            log("Проверка пропущена (cooldown)")
            return
        }
        // The timestamp is recorded before the isUpdating check, so a check skipped because of a
        // running download still starts the cooldown.
        lastCheckTime = now

        if (isUpdating) {
            if (showToast) toast(context, "Обновление уже загружается...")
            return
        }

        if (showToast) toast(context, "Проверка обновлений...")
        log("Проверка обновлений...")

        thread {
            val currentVersion = getCurrentVersionCode(context)
            log("Текущая версия: $currentVersion")

            for (urlStr in UPDATE_URLS) {
                try {
                    val found = checkUrl(context, urlStr, currentVersion, showToast)
                    // Whether or not an update was found, the first reachable, correctly signed
                    // manifest decides the result.
                    if (found) return@thread
                    // Версия актуальна — не пробуем другие URL
                    if (!found) {
                        log("Версия актуальна (проверено через $urlStr)")
                        return@thread
                    }
                } catch (e: Exception) {
                    log("Ошибка $urlStr: ${e.message}")
                }
            }

            // Все URL недоступны
            if (showToast) toast(context, "Не удалось проверить обновления")
            log("Все URL недоступны")
        }
    }

    /**
     * Загружает version.json с URL. Кидает исключение при сетевой ошибке
     * или неверной подписи — чтобы вызывающий цикл попробовал следующий URL.
     * Возвращает true, если найдена новая версия и запущена загрузка,
     * false — если версия актуальна.
     */
    private fun checkUrl(
        context: Context, urlStr: String,
        currentVersion: Int, showToast: Boolean,
    ): Boolean {
        val conn = URL(urlStr).openConnection() as HttpURLConnection
        conn.connectTimeout = 5000
        conn.readTimeout = 5000

        val code = conn.responseCode
        // Any status other than 200 throws, so the caller falls through to the next URL.
        if (code != 200) { conn.disconnect(); throw Exception("HTTP $code") }

        val body = conn.inputStream.bufferedReader().use { it.readText() }
        val json = JSONObject(body)

        // Проверка RSA-подписи (SHA256withRSA) манифеста. Без подписи — отказ:
        // иначе MITM может подставить произвольный version.json + APK с
        // валидным sha256.
        val sig = json.optString("signature", "")
        // An unsigned manifest throws rather than returning false, so the next URL is still tried.
        if (sig.isEmpty()) {
            log("Отказ: version.json без подписи (signature)")
            throw Exception("unsigned manifest")
        }
        if (!verifyManifestSignature(json, sig)) {
            log("Отказ: подпись version.json НЕ ВАЛИДНА — возможен MITM")
            if (showToast) toast(context, "Ошибка: подпись обновления не сходится")
            throw Exception("bad signature")
        }
        log("Подпись version.json ✓")

        // Fields are read only after the signature check, so versionCode, url and sha256 all come
        // from signed content.
        val serverVersion = json.getInt("versionCode")
        val versionName = json.optString("versionName", "?")
        val downloadUrl = json.getString("url")
        val sha256 = json.optString("sha256", "")

        log("Сервер: versionCode=$serverVersion ($versionName), текущая=$currentVersion")

        if (serverVersion > currentVersion) {
            log("Найдена новая версия! $currentVersion → $serverVersion")
            if (showToast) toast(context, "Новая версия v$versionName! Загрузка...")
            downloadAndInstall(context, downloadUrl, sha256, versionName)
            return true
        }

        if (showToast) toast(context, "У вас актуальная версия (v$versionName)")
        return false
    }

    /**
     * Канонизация JSON для verify: все поля (кроме signature) в порядке
     * сортировки ключей; строки и прочие значения — через JSONObject.quote(),
     * числа и boolean — как есть.
     */
    private fun canonicalJson(obj: JSONObject): ByteArray {
        // The signer must produce exactly these bytes. Keys other than "signature" are sorted, and
        // nested objects or arrays are quoted as strings. Example:
        // {"versionCode":5,"url":"u","signature":"s"} becomes {"url":"u","versionCode":5}.
        val keys = obj.keys().asSequence().filter { it != "signature" }.sorted().toList()
        val sb = StringBuilder("{")
        keys.forEachIndexed { i, k ->
            if (i > 0) sb.append(',')
            sb.append(JSONObject.quote(k)).append(':')
            val v = obj.get(k)
            if (v is String) sb.append(JSONObject.quote(v))
            else if (v is Boolean || v is Int || v is Long || v is Double) sb.append(v.toString())
            else sb.append(JSONObject.quote(v.toString()))
        }
        sb.append('}')
        return sb.toString().toByteArray(Charsets.UTF_8)
    }

    /**
     * Проверяет RSA-подпись (SHA256withRSA) манифеста. Возвращает false при ошибке.
     */
    private fun verifyManifestSignature(obj: JSONObject, sigB64: String): Boolean {
        // Any decoding, key or verification exception returns false, which checkUrl treats as a
        // bad signature.
        return try {
            val sig = Base64.decode(sigB64, Base64.DEFAULT)
            val pubBytes = Base64.decode(
                "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAnfG8oYaPq3D5" +
                "3yrwBaQCEvRAtp2G2HSRhpRgMtLQWLjA1T2d20bccMJi0L86/xd6PU7Z" +
                "PuYkjuGA7eSMnUF+gRVMDbfy5Z3B3CJDMqZ5FLJUlF+/PN6K52LGkBs/" +
                "dgiI9INxnRUpGqCFTi12ukJDDxaI5NjoQWZN6T5WNDIt82/58dPmbRAJ" +
                "8+5j3Exer2/sd01402Gs/YUDjhPFme9myj4FQDrDAGjYtVVGvJV+kRmU" +
                "HY4C4yqDrKgyVYzmZC8ei1DyAQPt6O70bBJE4e89Bv3Vx3lj6TSWribu" +
                "BqxbtvCiWYZDkg0OGixM7kjnAwSqxsD/T9NfahaVgyeFfQnGHQIDAQAB", Base64.DEFAULT)
            // The embedded key is X.509 SubjectPublicKeyInfo bytes, as X509EncodedKeySpec
            // requires.
            val pub = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(pubBytes))
            val verifier = Signature.getInstance("SHA256withRSA")
            verifier.initVerify(pub)
            verifier.update(canonicalJson(obj))
            verifier.verify(sig)
        } catch (e: Exception) {
            log("Verify исключение: ${e.message}"); false
        }
    }

    @Synchronized
    private fun downloadAndInstall(
        context: Context, downloadUrl: String,
        expectedSha256: String, versionName: String,
    ) {
        // Keeps a second call from starting a parallel download while one is running. Every exit
        // path of the thread below resets the flag.
        if (isUpdating) return
        isUpdating = true

        thread {
            // Waits before attempts 1, 2 and 3. The first attempt starts immediately; the whole
            // sequence adds up to 13 s of waiting.
            val delays = longArrayOf(0, 3_000, 10_000)
            for (attempt in 0 until 3) {
                if (delays[attempt] > 0) Thread.sleep(delays[attempt])

                try {
                    log("Скачивание APK (попытка ${attempt + 1}/3): $downloadUrl")
                    val conn = URL(downloadUrl).openConnection() as HttpURLConnection
                    conn.connectTimeout = 15000
                    conn.readTimeout = 120000

                    if (conn.responseCode != 200) { conn.disconnect(); throw Exception("HTTP ${conn.responseCode}") }

                    val target = File(context.getExternalFilesDir(null), "update.apk")
                    // Removes any file left by an earlier run before writing.
                    if (target.exists()) target.delete()

                    var totalBytes = 0L
                    conn.inputStream.use { input ->
                        FileOutputStream(target).use { output ->
                            val buf = ByteArray(8192)
                            while (true) {
                                val read = input.read(buf)
                                if (read <= 0) break
                                output.write(buf, 0, read)
                                totalBytes += read
                            }
                        }
                    }
                    log("Скачано: ${totalBytes / 1024} KB")

                    // SHA-256 проверка.
                    // Без хеша мы не можем гарантировать целостность APK, поэтому
                    // отказываем.
                    if (expectedSha256.isEmpty()) {
                        log("Отказ: в подписанном manifest нет sha256")
                        target.delete()
                        toast(context, "Ошибка: manifest без sha256")
                        isUpdating = false
                        return@thread
                    }
                    val actualSha = sha256File(target)
                    // Hash failures return at once without retrying; only exceptions lead to
                    // another attempt.
                    if (!actualSha.equals(expectedSha256, ignoreCase = true)) {
                        log("SHA-256 НЕ СОВПАДАЕТ! Ожидалось: $expectedSha256, получено: $actualSha")
                        target.delete()
                        toast(context, "Ошибка: файл повреждён")
                        isUpdating = false
                        return@thread
                    }
                    log("SHA-256 OK: $actualSha")

                    // The authority must match the provider declared for this package, otherwise
                    // this throws and the attempt is retried.
                    val apkUri = FileProvider.getUriForFile(
                        context, "${context.packageName}.provider", target,
                    )
                    val intent = Intent(Intent.ACTION_VIEW).apply {
                        setDataAndType(apkUri, "application/vnd.android.package-archive")
                        // NEW_TASK is required because the context may not be an Activity. The
                        // read grant lets the installer open the content URI.
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
                    }
                    context.startActivity(intent)
                    log("Установка запущена v$versionName")
                    toast(context, "Установка v$versionName...")
                    isUpdating = false
                    return@thread
                } catch (e: Exception) {
                    log("Ошибка загрузки (попытка ${attempt + 1}): ${e.message}")
                    // Only the last failed attempt is shown to the user.
                    if (attempt == 2) toast(context, "Ошибка обновления: ${e.message}")
                }
            }
            isUpdating = false
        }
    }

    private fun sha256File(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        FileInputStream(file).use { input ->
            val buf = ByteArray(8192)
            while (true) {
                val read = input.read(buf)
                if (read <= 0) break
                digest.update(buf, 0, read)
            }
        }
        // Lowercase hex, 64 characters. The comparison above ignores case, so uppercase hashes in
        // the manifest also match.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    private fun log(msg: String) {
        Log.d(TAG, msg)
        try { GhostVpnService.getInstance() } catch (_: Exception) {}
    }

    private fun toast(context: Context, msg: String) {
        // Toasts are posted to the main looper because callers run on background threads.
        Handler(Looper.getMainLooper()).post {
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
        }
    }
}
