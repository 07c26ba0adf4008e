package org.alteza.agent

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID

/**
 * Agent settings kept in device storage.
 */
class Prefs(context: Context) {
    private val sp = context.deviceStorage().getSharedPreferences("agent", Context.MODE_PRIVATE)

    val apiUrl: String
        get() = sp.getString(KEY_API_URL, "")!!

    val enrollToken: String
        get() = sp.getString(KEY_ENROLL_TOKEN, "")!!

    fun setServer(apiUrl: String, enrollToken: String) {
        sp.edit()
            .putString(KEY_API_URL, apiUrl.trim().trimEnd('/'))
            .putString(KEY_ENROLL_TOKEN, enrollToken.trim())
            .commit()
    }

    /** Random id generated once and then persisted. */
    val deviceId: String
        get() = synchronized(LOCK) {
            sp.getString(KEY_DEVICE_ID, null) ?: UUID.randomUUID().toString().also {
                sp.edit().putString(KEY_DEVICE_ID, it).commit()
            }
        }

    val isConfigured: Boolean get() = apiUrl.isNotEmpty() && enrollToken.isNotEmpty()

    private companion object {
        val LOCK = Any()

        const val KEY_API_URL = "api_url"
        const val KEY_ENROLL_TOKEN = "enroll_token"
        const val KEY_DEVICE_ID = "device_id"
    }
}
