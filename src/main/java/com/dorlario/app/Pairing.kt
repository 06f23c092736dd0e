/*
 * Pairs this phone with a core: posts the code from the core's pairing page and keeps the device
 * id and token that come back (shared/LINK.md). Runs on the caller's thread; throws a sentence
 * for the user when the core refuses or can't be reached.
 */
package com.dorlario.app

import android.content.Context
import android.os.Build
import java.io.IOException
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

object Pairing {

    fun defaultName(): String = Build.MODEL?.takeIf { it.isNotBlank() } ?: "Phone"

    fun pair(context: Context, server: String, code: String, name: String) {
        val base = Addresses.normalize(server)
        val ask = JSONObject().put("code", code.trim()).put("name", name.trim())
            .put("clientType", Envelope.CLIENT_TYPE).put("clientVersion", Updater.appVersion(context))
        val request = try {
            Request.Builder().url("$base/v1/pair")
                .post(ask.toString().toRequestBody("application/json".toMediaType())).build()
        } catch (e: IllegalArgumentException) {
            throw IllegalStateException("\"$server\" isn't an address DORLARIO can use.")
        }
        val (status, text) = try {
            Addons.http.newCall(request).execute().use { it.code to it.body?.string().orEmpty() }
        } catch (e: IOException) {
            throw IllegalStateException("Can't reach DORLARIO at $base. Is the PC on, and on this network?")
        }
        val answer = runCatching { JSONObject(text) }.getOrDefault(JSONObject())
        if (status != 200) {
            throw IllegalStateException(answer.optString("error").ifEmpty { "DORLARIO refused the pairing ($status)." })
        }
        val prefs = Prefs(context)
        prefs.server = base
        prefs.deviceName = name.trim()
        prefs.deviceId = answer.optString("deviceId")
        prefs.token = answer.optString("token")
        prefs.paired = true
    }
}
