package com.dorlario.app

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.service.voice.VoiceInteractionSession
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import org.json.JSONObject

/**
 * DORLARIO's assistant overlay. It listens on top of whatever is on screen,
 * sends the utterance over [LinkService], plays the spoken reply and hides
 * once things go quiet. The wake word is paused while it listens.
 */
class AssistSession(context: Context) : VoiceInteractionSession(context) {

    private val main = Handler(Looper.getMainLooper())
    private var recorder: Recorder? = null
    private var player: Player? = null
    private var conversation: String? = null

    private var heard: TextView? = null
    private var reply: TextView? = null
    private var shownAt = 0L

    /** True between opening and leaving. Guards callbacks that land after hide(). */
    private var shown = false

    /** True while a spoken ask is in flight, so its reply is always heard. */
    private var waiting = false

    private val onEnvelope: (JSONObject) -> Unit = { e ->
        val b = e.optJSONObject("body")
        if (b != null && e.optString("conversationId") == conversation) {
            when (b.optString("kind")) {
                "reply.audio" -> {
                    waiting = false
                    // Prefs read per call, never cached.
                    if (Prefs(context).speak && !Bus.chatVisible) {
                        Envelope.bytes(b, "data")?.let { main.post { player?.enqueue(it) } }
                    }
                }
                "reply.text-chunk" -> { waiting = false }
                "error" -> { waiting = false }
            }
        }
    }

    /** The first listen, a moment after showing; taken back if the overlay hides first. */
    private val firstListen = Runnable { listen() }

    private val watch: Runnable = object : Runnable {
        override fun run() {
            heard?.text = Face.heard
            reply?.text = Face.reply
            val recording = recorder?.recording == true
            val stillWaiting = waiting && System.currentTimeMillis() - shownAt < 30_000
            if (recording || Face.active || stillWaiting || !Presence.quiet()) {
                main.postDelayed(this, 250)
            } else if (System.currentTimeMillis() - shownAt > 4_000) {
                hide() // leave after a short read of the reply
            } else {
                main.postDelayed(this, 250)
            }
        }
    }

    override fun onCreateContentView(): View {
        val col = Ui.column(context, 24)
        col.setBackgroundColor(0xE6000000.toInt())
        col.gravity = Gravity.CENTER
        col.setOnClickListener { hide() }

        val ring = HudView(context)
        val size = Ui.dp(context, 320)
        col.addView(ring, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, size))

        heard = Ui.label(context, "", gold = true, size = 16f).apply { gravity = Gravity.CENTER }
        reply = Ui.label(context, "", size = 20f).apply { gravity = Gravity.CENTER }
        col.addView(heard, Ui.spaced(context, 12))
        col.addView(reply, Ui.spaced(context, 4))
        return col
    }

    override fun onShow(args: Bundle?, showFlags: Int) {
        super.onShow(args, showFlags)
        shownAt = System.currentTimeMillis()
        shown = true
        Bus.envelopes.add(onEnvelope)

        val p = Player(context)
        p.onIdle = {
            val followUpSeconds = Prefs(context).followUpSeconds
            if (followUpSeconds > 0 && shown) {
                Face.startListening()
                listen(followUpSeconds * 10, "followup")
            }
        }
        player = p

        val prefs = Prefs(context)
        if (!prefs.paired) {
            Face.say("Open DORLARIO and pair this phone first.")
        } else if (!WakeService.allowed(context)) {
            Face.say("DORLARIO needs the microphone. Open the app to allow it.")
        } else {
            LinkService.start(context)
            WakeService.paused = true
            Face.wake()
            val cid = prefs.conversationId ?: Envelope.newId().also { prefs.conversationId = it }
            conversation = cid
            main.postDelayed(firstListen, 300)
        }
        main.post(watch)
    }

    private fun listen(startTimeoutBlocks: Int = 100, trigger: String = "assist") {
        WakeService.paused = true
        val patience = Endpointer.patience(Prefs(context).listenPatience)
        recorder = Recorder(
            patience,
            startTimeoutBlocks,
            { utt ->
                Face.stopListening(utt != null)
                WakeService.paused = false
                if (utt == null) {
                    if (trigger == "assist") Face.say("I didn't hear anything.")
                } else {
                    waiting = true
                    val sent = LinkService.send(
                        context, Envelope.audio(utt, Recorder.RATE),
                        conversation, trigger
                    )
                    if (!sent) {
                        waiting = false
                        Face.say("Not connected yet. Try again in a moment.")
                    }
                }
            },
            { level -> Face.micLevel(level) },
        )
        recorder?.start()
    }

    override fun onHide() {
        shown = false
        main.removeCallbacks(watch)
        main.removeCallbacks(firstListen)
        recorder?.stop()
        recorder = null
        player?.stop()
        Bus.envelopes.remove(onEnvelope)
        WakeService.paused = false
        super.onHide()
    }
}
