package com.velsarix.ghost

import android.content.Context

/** Маскирующие SNI-имена для TLS до VPS. Индекс текущего имени сохраняется между запусками. */
object DomainRotator {
    private val DOMAINS = listOf("www.microsoft.com", "www.apple.com", "cdn.jsdelivr.net", "www.cloudflare.com")
    private const val PREFS = "domain_rotator"

    @Volatile private var index = 0

    val currentDomain: String get() = DOMAINS[index]

    val statusReport: String get() = "Маскировка SNI: #${index + 1} из ${DOMAINS.size} — $currentDomain"

    fun init(context: Context) {
        index = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt("index", 0) % DOMAINS.size
    }

    /** TLS до VPS не прошёл — следующее имя. */
    fun rotate(context: Context) {
        index = (index + 1) % DOMAINS.size
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putInt("index", index).apply()
    }
}
