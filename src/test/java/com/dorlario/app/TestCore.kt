package com.dorlario.app

import android.content.Context
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.Assert.assertNotNull
import org.robolectric.Robolectric
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowSystemClock

/** A core for the tests: the link's WebSocket with token TOKEN; what the phone sends lands in got. */
class TestCore : AutoCloseable {
    val server = MockWebServer()
    val got = LinkedBlockingQueue<JSONObject>()
    @Volatile var phone: WebSocket? = null
    var link: ServiceController<LinkService>? = null

    init {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse =
                if (request.getHeader("Authorization") != "Bearer $TOKEN") MockResponse().setResponseCode(401)
                else MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
                    override fun onOpen(webSocket: WebSocket, response: Response) { phone = webSocket }
                    override fun onMessage(webSocket: WebSocket, text: String) { got.put(JSONObject(text)) }
                    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }
                })
        }
        server.start()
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

    /** The next envelope of that kind that the phone sent. */
    fun next(kind: String): JSONObject {
        while (true) {
            val e = got.poll(10, TimeUnit.SECONDS)
            assertNotNull("no $kind from the phone", e)
            if (Envelope.kind(e!!) == kind) return e
        }
    }

    /** Sends an envelope to the phone as the core does. */
    fun push(body: JSONObject, messageId: String = Envelope.newId()) =
        phone!!.send(JSONObject().put("schema", Envelope.SCHEMA).put("messageId", messageId).put("body", body).toString())

    override fun close() {
        link?.destroy()
        // OkHttp's timers read Robolectric's clock here: let the close timeouts come due.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(2))
        runCatching { server.shutdown() }
    }

    companion object {
        const val TOKEN = "t0k"

        /** Waits up to 10 s for a condition that another thread makes true. */
        fun until(what: String, ok: () -> Boolean) {
            val end = System.nanoTime() + 10_000_000_000L
            while (!ok()) { check(System.nanoTime() < end) { "timed out: $what" }; Thread.sleep(20) }
        }
    }
}
