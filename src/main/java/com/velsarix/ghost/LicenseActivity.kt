package com.velsarix.ghost

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import com.velsarix.ghost.api.LicenseManager

class LicenseActivity : Activity() {

    companion object {
        /** Открывает экран ключа с причиной (first_run, expired, invalid, device_limit, blocked) и закрывает вызвавший экран. */
        fun startAndFinish(activity: Activity, reason: String) {
            activity.startActivity(Intent(activity, LicenseActivity::class.java).putExtra("reason", reason))
            activity.finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_license)
        findViewById<TextView>(R.id.tvReason).text = when (intent.getStringExtra("reason")) {
            "expired" -> "Подписка истекла. Введите новый ключ."
            "invalid" -> "Ключ недействителен. Проверьте его и введите снова."
            "device_limit" -> "Превышен лимит устройств для этого ключа."
            "blocked" -> "Аккаунт заблокирован."
            else -> "Введите лицензионный ключ, чтобы начать."
        }
        val etKey = findViewById<EditText>(R.id.etKey)
        findViewById<Button>(R.id.btnActivate).setOnClickListener {
            val key = etKey.text.toString().trim()
            if (key.isEmpty()) {
                Toast.makeText(this, "Введите ключ", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // Ключ проверяется в MainActivity при подключении
            LicenseManager.saveLicenseKey(this, key)
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        }
    }
}
