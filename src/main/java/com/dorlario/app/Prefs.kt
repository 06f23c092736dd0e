/*
 * The app's settings and pairing, kept in one SharedPreferences file. Each property reads and
 * writes its key directly, so every Prefs(context) sees the same values.
 */
package com.dorlario.app

import android.content.Context

class Prefs(context: Context) {
    private val sp = context.getSharedPreferences("dorlario", Context.MODE_PRIVATE)

    var paired: Boolean
        get() = sp.getBoolean("paired", false)
        set(v) = sp.edit().putBoolean("paired", v).apply()
    var server: String
        get() = sp.getString("server", "").orEmpty()
        set(v) = sp.edit().putString("server", v).apply()
    var deviceName: String
        get() = sp.getString("deviceName", "").orEmpty()
        set(v) = sp.edit().putString("deviceName", v).apply()
    var deviceId: String?
        get() = sp.getString("deviceId", null)
        set(v) = sp.edit().putString("deviceId", v).apply()
    var token: String
        get() = sp.getString("token", "").orEmpty()
        set(v) = sp.edit().putString("token", v).apply()
    var conversationId: String?
        get() = sp.getString("conversationId", null)
        set(v) = sp.edit().putString("conversationId", v).apply()
    var speak: Boolean
        get() = sp.getBoolean("speak", true)
        set(v) = sp.edit().putBoolean("speak", v).apply()
    /** The add-on and update catalog's address. */
    var catalog: String
        get() = sp.getString("catalog", "").orEmpty()
        set(v) = sp.edit().putString("catalog", v).apply()
    /** quick, balanced or patient (Endpointer.patience). */
    var listenPatience: String
        get() = sp.getString("listenPatience", "balanced").orEmpty()
        set(v) = sp.edit().putString("listenPatience", v).apply()
    /** Seconds to listen again after a reply without the wake word; 0 turns it off. */
    var followUpSeconds: Int
        get() = sp.getInt("followUpSeconds", 5)
        set(v) = sp.edit().putInt("followUpSeconds", v).apply()
    /** strict, balanced or relaxed (WakeGate.forSensitivity). */
    var wakeSensitivity: String
        get() = sp.getString("wakeSensitivity", "balanced").orEmpty()
        set(v) = sp.edit().putString("wakeSensitivity", v).apply()
    var wakeWhen: String
        get() = sp.getString("wakeWhen", WakeWhen.SCREEN_OR_CHARGING).orEmpty()
        set(v) = sp.edit().putString("wakeWhen", v).apply()
    var wakeWord: Boolean
        get() = sp.getBoolean("wakeWord", false)
        set(v) = sp.edit().putBoolean("wakeWord", v).apply()
    var autoUpdate: Boolean
        get() = sp.getBoolean("autoUpdate", false)
        set(v) = sp.edit().putBoolean("autoUpdate", v).apply()
    var lastUpdateCheck: Long
        get() = sp.getLong("lastUpdateCheck", 0L)
        set(v) = sp.edit().putLong("lastUpdateCheck", v).apply()
    var lastUpdateNote: String
        get() = sp.getString("lastUpdateNote", "").orEmpty()
        set(v) = sp.edit().putString("lastUpdateNote", v).apply()
    /** The app version already offered in a notification. */
    var updateSeen: String
        get() = sp.getString("updateSeen", "").orEmpty()
        set(v) = sp.edit().putString("updateSeen", v).apply()
}
