package com.velsarix.ghost.api

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * Ключ лицензии и его проверка на сервере. Запомненный ACTIVE-ответ сервера позволяет работать
 * без сети (OFFLINE), пока его срок (expires) не прошёл.
 */
object LicenseManager {
    enum class Status { ACTIVE, OFFLINE, EXPIRED, INVALID, DEVICE_LIMIT, BLOCKED, NETWORK_ERROR, UNSET }

    class Result(val status: Status, val tariffName: String = "")

    /** Сервер лицензий. Тесты и пример запуска направляют его на 127.0.0.1. */
    @Volatile var serverUrl = "https://vendor.example/api/license/verify"

    private fun prefs(context: Context) = context.getSharedPreferences("license", Context.MODE_PRIVATE)

    fun getLicenseKey(context: Context): String? = prefs(context).getString("key", null)

    fun saveLicenseKey(context: Context, key: String) {
        prefs(context).edit().putString("key", key).apply()
    }

    /** Проверка в фоне; cb вызывается в главном потоке. */
    fun verifyAsync(context: Context, cb: (Result) -> Unit) {
        thread {
            val result = verify(context)
            Handler(Looper.getMainLooper()).post { cb(result) }
        }
    }

    private fun verify(context: Context): Result {
        val key = getLicenseKey(context)
        if (key.isNullOrBlank()) return Result(Status.UNSET)
        val prefs = prefs(context)
        val answer = try {
            val conn = URL(serverUrl).openConnection() as HttpURLConnection
            conn.connectTimeout = 5000
            conn.readTimeout = 5000
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            val device = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            conn.outputStream.use { it.write(JSONObject().put("key", key).put("device", device).toString().toByteArray()) }
            JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
        } catch (e: Exception) {
            // Сервер недоступен: годится только запомненный ACTIVE-ответ для этого ключа, пока он не истёк
            val remembered = prefs.getString("active_key", null) == key &&
                prefs.getLong("active_expires", 0) > System.currentTimeMillis()
            return if (remembered) Result(Status.OFFLINE, prefs.getString("active_tariff", "")!!)
            else Result(Status.NETWORK_ERROR)
        }
        val status = when (answer.optString("status")) {
            "active" -> Status.ACTIVE
            "expired" -> Status.EXPIRED
            "device_limit" -> Status.DEVICE_LIMIT
            "blocked" -> Status.BLOCKED
            else -> Status.INVALID
        }
        val tariff = answer.optString("tariff", "")
        if (status == Status.ACTIVE) {
            prefs.edit().putString("active_key", key).putString("active_tariff", tariff)
                .putLong("active_expires", answer.optLong("expires")).apply()
        }
        return Result(status, tariff)
    }
}
