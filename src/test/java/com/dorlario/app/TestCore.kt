package com.dorlario.app

import android.Manifest
import android.app.Activity
import android.content.Context
import android.media.AudioAttributes
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowSystemClock

/** A core for the tests, on a port given so that a second core can take it over: the link's WebSocket with token TOKEN; what the phone sends lands in got. */
class TestCore(port: Int = java.net.ServerSocket(0).use { it.localPort }) : AutoCloseable {
    val server = MockWebServer()
    val got = LinkedBlockingQueue<JSONObject>()
    @Volatile var phone: WebSocket? = null
    var link: ServiceController<LinkService>? = null

    init {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse =
                if (request.path == "/v1/pair") {
                    if (JSONObject(request.body.readUtf8()).optString("code") == CODE)
                        MockResponse().setBody(JSONObject().put("deviceId", "phone-1").put("token", TOKEN).toString())
                    else MockResponse().setResponseCode(403).setBody(JSONObject().put("error", "That code is wrong.").toString())
                } else if (request.getHeader("Authorization") != "Bearer $TOKEN") MockResponse().setResponseCode(401)
                else MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
                    override fun onOpen(webSocket: WebSocket, response: Response) { phone = webSocket }
                    override fun onMessage(webSocket: WebSocket, text: String) { got.put(JSONObject(text)) }
                    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }
                })
        }
        server.start(port)
    }

    val base get() = server.url("/").toString().trimEnd('/')

    /** Pairs the phone with this core and starts LinkService; returns once device.skills came. */
    fun connect(context: Context, token: String = TOKEN): TestCore {
        val prefs = Prefs(context)
        prefs.server = base; prefs.token = token; prefs.deviceId = "phone-1"; prefs.paired = true
        link = Robolectric.buildService(LinkService::class.java).create().startCommand(0, 1)
        if (token == TOKEN) next("device.skills")
        return this
    }

    /** The next envelope of that kind that the phone sent, running the main looper meanwhile (a retry waits on it). */
    fun next(kind: String): JSONObject {
        val end = System.nanoTime() + 10_000_000_000L
        while (true) {
            val e = got.poll(100, TimeUnit.MILLISECONDS)
            if (e == null) {
                assertTrue("no $kind from the phone; status: ${Bus.lastStatus}", System.nanoTime() < end)
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            } else if (Envelope.kind(e) == kind) return e
        }
    }

    /** Sends an envelope to the phone as the core does. */
    fun push(body: JSONObject, messageId: String = Envelope.newId(), conversationId: String? = null, correlationId: String? = null) =
        phone!!.send(JSONObject().put("schema", Envelope.SCHEMA).put("messageId", messageId)
            .put("conversationId", conversationId).put("correlationId", correlationId).put("body", body).toString())

    override fun close() {
        link?.destroy()
        // OkHttp's timers read Robolectric's clock here: let the close timeouts come due.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(2))
        runCatching { server.shutdown() }
        // Bus outlives a test: drop the listeners of its screens and services.
        Bus.envelopes.clear(); Bus.status.clear()
    }

    companion object {
        const val TOKEN = "t0k"
        const val CODE = "ABCD-EFGH"

        /**
         * Waits up to 10 s for a condition that another thread makes true, running the main looper
         * and moving its clock on by step at each poll.
         */
        fun until(what: String, step: Duration = Duration.ZERO, ok: () -> Boolean) {
            val end = System.nanoTime() + 10_000_000_000L
            while (true) {
                shadowOf(Looper.getMainLooper()).idleFor(step)
                if (ok()) return
                check(System.nanoTime() < end) { "timed out: $what" }
                Thread.sleep(20)
            }
        }

        /** Counts the bytes that the speaker plays for usage: by default replies and announcements. */
        fun spoken(usage: Int = AudioAttributes.USAGE_ASSISTANT): AtomicInteger = AtomicInteger().also { n ->
            ShadowAudioTrack.addAudioDataListener { track, bytes, _ ->
                if (track.audioAttributes.usage == usage) n.addAndGet(bytes.size)
            }
        }

        /** The microphone gives 100 ms blocks, loud where loud(block) says so, else silent. */
        fun mic(context: Context, paced: Boolean = false, loud: (Int) -> Boolean) {
            shadowOf(context.applicationContext as android.app.Application).grantPermissions(Manifest.permission.RECORD_AUDIO)
            var block = 0
            ShadowAudioRecord.setSourceProvider {
                object : ShadowAudioRecord.AudioRecordSource {
                    override fun readInShortArray(data: ShortArray, offset: Int, size: Int, isBlocking: Boolean): Int {
                        val on = loud(block++)
                        for (i in 0 until size) data[offset + i] = if (!on) 0 else if (i % 2 == 0) 3000 else -3000
                        if (paced) Thread.sleep(size / 16L)
                        return size
                    }
                }
            }
        }

        /** The texts on an activity's screen: field hints as "hint=text", buttons in brackets. */
        fun texts(a: Activity) = texts(a.window.decorView)

        fun texts(root: View): List<String> {
            val out = mutableListOf<String>()
            fun walk(v: View) {
                if (v.visibility != View.VISIBLE) return
                when (v) {
                    is EditText -> out += "${v.hint}=${v.text}"
                    is Button -> out += "[${v.text}]"
                    is TextView -> out += v.text.toString()
                    is ViewGroup -> for (i in 0 until v.childCount) walk(v.getChildAt(i))
                }
            }
            walk(root)
            return out
        }

        fun <T : View> find(a: Activity, type: Class<T>, text: String): T {
            val out = mutableListOf<T>()
            fun walk(v: View) {
                if (type.isInstance(v) && v is TextView && (v.text.toString() == text || v.hint?.startsWith(text) == true)) out += type.cast(v)
                if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
            }
            walk(a.window.decorView)
            return out.single()
        }
    }
}
