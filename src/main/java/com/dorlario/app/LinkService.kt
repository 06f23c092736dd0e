/*
 * The foreground service that holds the link to the core: one OkHttp WebSocket to
 * Addresses.webSocket(server) with the pairing's token. Every envelope received goes to Bus; the
 * core's commands (announce, timers, presence asks, phone tools) are acted on here, whether or
 * not a screen is up. On a drop it reconnects after a short wait (shared/LINK.md).
 */
package com.dorlario.app

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

class LinkService : Service() {
    private val main = Handler(Looper.getMainLooper())
    private var live = false
    private val retry = Runnable { connect() }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        Notify.channels(this)
        startForeground(Notify.ID_LINK, Notify.link(this, Bus.lastStatus),
            ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        live = true
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            RECONNECT -> { drop(); connect() }
            READVERTISE -> if (socket == null) connect() else advertise()
            else -> if (socket == null) connect()
        }
        return START_STICKY
    }

    override fun onDestroy() {
        live = false
        drop()
        status("Not connected", false)
        super.onDestroy()
    }

    private fun drop() {
        main.removeCallbacks(retry)
        socket?.close(1000, null)
        socket = null
        opening = null
    }

    private fun connect() {
        main.removeCallbacks(retry)
        val prefs = Prefs(this)
        if (!live || !prefs.paired || opening != null) return
        val request = try {
            Request.Builder().url(Addresses.webSocket(prefs.server))
                .header("Authorization", "Bearer ${prefs.token}").build()
        } catch (e: IllegalArgumentException) {
            status("The address ${prefs.server} isn't usable. Pair again.", false)
            return
        }
        status("Connecting to ${prefs.server}…", false)
        // Held so that a link that opens or fails at once finds itself in opening.
        synchronized(Companion) { opening = client.newWebSocket(request, Listener(prefs.server)) }
    }

    private inner class Listener(val server: String) : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            synchronized(Companion) {
                if (opening !== webSocket) return
                socket = webSocket
                opening = null
            }
            status("Connected to $server", true)
            advertise()
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val e = runCatching { JSONObject(text) }.getOrNull() ?: return
            Bus.publish(e)
            runCatching { act(e) }
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = lost(webSocket, null)

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) =
            lost(webSocket, if (response?.code == 401) "DORLARIO refused this phone. Pair it again." else null)
    }

    private fun lost(webSocket: WebSocket, why: String?) {
        synchronized(Companion) {
            if (socket !== webSocket && opening !== webSocket) return
            socket = null
            opening = null
        }
        if (!live) return
        status(why ?: "Not connected", false)
        main.postDelayed(retry, RETRY_MS)
    }

    private fun advertise() {
        send(this, Envelope.deviceSkills(Addons(this).installed()))
    }

    private fun status(text: String, connected: Boolean) {
        Bus.setStatus(text, connected)
        if (live) getSystemService(NotificationManager::class.java)?.notify(Notify.ID_LINK, Notify.link(this, text))
    }

    /** The core's commands that the phone carries out itself. */
    private fun act(e: JSONObject) {
        val body = e.optJSONObject("body") ?: return
        when (Envelope.kind(e)) {
            "announce" -> {
                val text = body.optString("text")
                val title = body.optString("title").ifEmpty { "DORLARIO" }
                val jobId = body.optString("jobId").ifEmpty { null }
                Notify.alert(this, (jobId ?: e.optString("messageId")).hashCode(), title, text)
                if (body.optBoolean("ring")) Ringer.start(this, text, jobId)
            }
            "timer.countdown" -> Notify.countdown(this, body.optString("jobId"), body.optString("label"),
                body.optLong("endsAt"))
            "timer.cleared" -> Notify.cancel(this, Notify.countdownId(body.optString("jobId")))
            "presence.ask" -> {
                val askId = body.optString("askId")
                Notify.alert(this, askId.hashCode(), "DORLARIO", body.optString("text"), listOf(
                    Notification.Action.Builder(null, "Here",
                        Notify.action(this, askId.hashCode(), ActionReceiver.HERE, mapOf("destination" to askId))).build()))
            }
            "tool.call" -> {
                val callId = body.optString("callId")
                val tool = body.optString("tool")
                val (result, isError) = if (!Addons(this).enables(tool)) "No add-on on this phone offers $tool." to true
                    else tool(tool, body.optJSONObject("args") ?: JSONObject())
                sendReply(Envelope.toolResult(callId, result, isError), e)
            }
        }
    }

    /** Runs one phone tool; the result text and whether it is an error. */
    private fun tool(tool: String, args: JSONObject): Pair<String, Boolean> = when (tool) {
        "ring" -> { Ringer.start(this, "DORLARIO is ringing this phone.", null); "Ringing." to false }
        "lock" -> if (AdminReceiver.active(this)) {
            getSystemService(DevicePolicyManager::class.java)!!.lockNow(); "Locked." to false
        } else "Lock is off in DORLARIO's settings on the phone." to true
        "open-app" -> {
            val want = args.optString("app")
            val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            val apps = packageManager.queryIntentActivities(launcher, 0)
            val hit = AppMatch.find(want, apps) { it.loadLabel(packageManager).toString() }
            if (hit == null) "There is no app called $want on this phone." to true else {
                val label = hit.loadLabel(packageManager).toString()
                val open = packageManager.getLaunchIntentForPackage(hit.activityInfo.packageName)
                    ?: Intent(launcher).setClassName(hit.activityInfo.packageName, hit.activityInfo.name)
                val tap = PendingIntent.getActivity(this, Notify.ID_OPEN_APP, open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
                val n = Notification.Builder(this, Notify.ALERTS).setSmallIcon(R.drawable.ic_stat)
                    .setContentTitle("Open $label").setContentText("Tap to open $label.")
                    .setAutoCancel(true).setContentIntent(tap).build()
                getSystemService(NotificationManager::class.java)?.notify(Notify.ID_OPEN_APP, n)
                "Offered $label on the phone; tap the notification to open it." to false
            }
        }
        else -> "This phone doesn't know the tool $tool." to true
    }

    private fun sendReply(body: JSONObject, asked: JSONObject) {
        val prefs = Prefs(this)
        val ws = socket ?: return
        ws.send(Envelope.make(body, prefs.deviceId, Updater.appVersion(this),
            asked.optString("conversationId").ifEmpty { null }, null, asked.optString("messageId")).toString())
    }

    companion object {
        const val RECONNECT = "com.dorlario.app.RECONNECT"
        const val READVERTISE = "com.dorlario.app.READVERTISE"
        private const val RETRY_MS = 3_000L

        @Volatile private var socket: WebSocket? = null
        @Volatile private var opening: WebSocket? = null

        private val client = OkHttpClient.Builder().pingInterval(30, TimeUnit.SECONDS).build()

        fun start(context: Context, action: String? = null) {
            val intent = Intent(context, LinkService::class.java).setAction(action)
            context.startForegroundService(intent)
        }

        /** Sends one envelope around body; false when the link isn't up. */
        fun send(context: Context, body: JSONObject, conversationId: String? = null, trigger: String? = null): Boolean {
            val ws = socket ?: return false
            val prefs = Prefs(context)
            return ws.send(Envelope.make(body, prefs.deviceId, Updater.appVersion(context), conversationId, trigger).toString())
        }
    }
}
