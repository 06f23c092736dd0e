package com.dorlario.app

import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

/**
 * Process-local hub between the transport and whatever is on screen:
 * envelope and status listeners, plus a few shared flags.
 */
object Bus {

    /** Envelope listeners; each gets every published envelope and filters itself. */
    val envelopes = CopyOnWriteArrayList<(JSONObject) -> Unit>()

    /** Connection/status listeners. */
    val status = CopyOnWriteArrayList<(String) -> Unit>()

    @Volatile var lastStatus = "Not connected"
    @Volatile var connected = false

    /** True while the chat is on screen; reply audio is then not played by the assist overlay. */
    @Volatile var chatVisible = false

    /** True while the settings panel is up. */
    @Volatile var settingsVisible = false

    fun publish(e: JSONObject) { for (f in envelopes) runCatching { f(e) } }

    fun setStatus(s: String, isConnected: Boolean) {
        lastStatus = s
        connected = isConnected
        for (f in status) runCatching { f(s) }
    }
}
