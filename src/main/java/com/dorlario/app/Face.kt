/*
 * Holds the face's display state as process-wide fields that the audio loops, playback and the
 * envelope stream write and the drawing code polls. Capture goes wake or startListening, then
 * micLevel per block, then stopListening; playback brackets voiceLevel between playback(true) and
 * playback(false). onEnvelope folds server state, transcripts, streamed reply chunks and errors
 * into the same fields, and the state getter merges them by precedence.
 */
package com.dorlario.app

import org.json.JSONObject

/**
 * Live character + speech continuity shared between the service that owns the loops and the face to
 * draw. The face renders this state, which is driven from mic RMS, playback, the reply stream and
 * the `state` envelope from the server. Two tiers: a few full states for meaningful transitions, and
 * a continuous level so the face can move. Observable, not an event bus.
 */
object Face {
    /** the last state reported by the server */
    @Volatile var serverState: FaceState = FaceState.Idle; private set
    /** text continuity — cleared on wake, when a fresh turn begins. Updated by onEnvelope as the
     *  server streams. */
    @Volatile var heard = ""; private set   // what the user said (final transcript)
    @Volatile var reply = ""; private set   // the streaming assistant reply
    /**
     * Compared with each chunk's turn key; only onEnvelope reads or writes it.
     */
    private var replyKey = ""               // which turn `reply` belongs to (for per-turn reset)
    /** continuous level: mic RMS while listening, voice amplitude while playing */
    @Volatile var level = 0.0; private set
    @Volatile var listening = false; private set  // wake listening right now
    /** monotonic count of wakes. */
    @Volatile var pings = 0; private set
    /** monotonic count of listening turns that heard nothing. */
    @Volatile var fades = 0; private set
    /** wall-clock ms of the last sign of life (wake, reply, audio). */
    @Volatile var lastActive = 0L; private set
    @Volatile var playing = false; private set // playback in progress

    /** A server error resolves to Error for a beat, then back to the other states. */
    private var errorUntil = 0L
    /**
     * What the face should do right now. Precedence reads the live capture/playback signals
     * (listening/playing) first; the server's own state fills the rest, plus a transient
     * error state.
     */
    val state: FaceState get() = when {
        // Error outranks everything for its 1.5 s window, then listening outranks playing, so a
        // face that is capturing and playing at once shows Listening.
        System.currentTimeMillis() < errorUntil -> FaceState.Error
        listening -> FaceState.Listening
        playing -> FaceState.Speaking
        else -> serverState
    }

    /** False = "nothing is happening". */
    val active: Boolean get() = state != FaceState.Idle
    private fun touch() { lastActive = System.currentTimeMillis() }

    /** Text shown on the face directly. */
    fun say(text: String) { reply = text; touch() }

    /** A wake: new turn — pulse, clear the last turn's text, and start listening. */
    fun wake() {
        // Clearing the text here, not in startListening, lets a mic opening without a wake keep
        // the last turn's text.
        pings++; heard = ""; reply = ""; startListening()
    }

    /** The mic just opened (any wake) — resets the level meter. */
    fun startListening() { listening = true; level = 0.0; touch() }

    /**
     * An RMS of 2000 gives 0.5, and anything from 4000 up gives 1.0; once listening is off, late
     * blocks cannot move the meter.
     */
    fun micLevel(rms: Double) { if (listening) level = (rms / 4000.0).coerceIn(0.0, 1.0) }

    fun stopListening(heardSomething: Boolean) {
        listening = false; level = 0.0
        if (!heardSomething) fades++ // processed nothing
        touch()
    }

    fun playback(on: Boolean) { playing = on; if (!on) level = 0.0; touch() }
    /**
     * Ignored unless playback is on, and clamped, so 1.3 shows as 1.0.
     */
    fun voiceLevel(l: Double) { if (playing) level = l.coerceIn(0.0, 1.0) }

    /**
     * Feed every envelope the face must show: server state + streaming text. Called in order as
     * the reply text chunks arrive, so `reply` grows live (cleared on the next wake or turn).
     * `body.kind == "state"` carries `state`; reply text arrives as `reply.text-chunk` and
     * accumulates per turn.
     */
    fun onEnvelope(e: JSONObject) {
        // Envelopes without a body object are dropped before any field changes.
        val b = e.optJSONObject("body") ?: return
        // Per-turn key: prefer correlationId, fall back to conversationId. A new turn resets the
        // reply instead of stacking onto the old text.
        val turn = e.optString("correlationId", "").ifEmpty { e.optString("conversationId") }
        // Unknown kinds change nothing, an unrecognised state string leaves serverState as it was,
        // and errors coded addon-refused are not shown.
        when (b.optString("kind")) {
            "state" -> FaceState.parse(b.optString("state"))?.let { serverState = it; touch() }
            // what the user just said (final transcript)
            "utterance.text" -> if (b.optBoolean("isTranscript")) { heard = b.optString("text"); reply = ""; touch() }
            "reply.text-chunk" -> {
                // Chunks "Hel" and "lo" with correlationId A give "Hello"; a following chunk with
                // correlationId B replaces that text. With neither id the key stays empty, so
                // key-less chunks keep appending.
                if (turn != replyKey) { replyKey = turn; reply = "" }   // new turn → fresh text
                reply += b.optString("text"); touch()
            }
            "error" -> if (b.optString("code") != "addon-refused") { errorUntil = System.currentTimeMillis() + 1500; reply = b.optString("message"); touch() }
        }
    }
}
