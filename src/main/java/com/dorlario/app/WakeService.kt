/*
 * Runs a foreground service whose worker thread records 16 kHz mono audio, feeds 80 ms blocks
 * through a sound gate into a wake-word model, and then captures and sends the spoken request
 * after a detection. Replies that arrive on the bus for conversations this service started are
 * queued to a player. While busy() is true, the thread releases the microphone. The recording
 * callback, the reply handler and the player's idle hook steer the worker only through volatile
 * timestamps (othersUntil, speakingUntil, followUpAt). sync() starts or stops the service from the
 * current settings.
 */
package com.dorlario.app

import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioRecordingConfiguration
import android.media.MediaRecorder
import android.media.ToneGenerator
import android.os.BatteryManager
import android.os.IBinder
import android.os.PowerManager
import java.io.ByteArrayOutputStream
import java.util.Collections
import java.util.HashSet
import org.json.JSONObject

/**
 * "Hey Dorlario" — foreground service that listens for the wake word. It is
 * only started with the wake-word setting on, a pairing and RECORD_AUDIO.
 * Listening pauses while a reply is playing, while the phone is ringing,
 * while another app is recording and whenever [WakeWhen] doesn't allow it.
 */
class WakeService : Service() {

    private var worker: Thread? = null
    @Volatile private var running = false
    private var player: Player? = null

    /** Until when another app holds the microphone. */
    @Volatile private var othersUntil = 0L
    private var audio: AudioManager? = null
    @Volatile private var mySession = -1

    /*
     * Any recording that isn't our own unsilenced session keeps listening
     * paused. Once only ours is left, wait a short moment before resuming.
     */
    private val sharing = object : AudioManager.AudioRecordingCallback() {
        // mySession is -1 whenever the worker holds no recorder, so then any active recording
        // counts as another app's. The 1.5 s delay is armed only when coming out of the
        // Long.MAX_VALUE state; a finite past value is left alone.
        override fun onRecordingConfigChanged(configs: List<AudioRecordingConfiguration>) {
            val others = configs.any {
                it.clientAudioSessionId != mySession || it.isClientSilenced
            }
            if (others) {
                othersUntil = Long.MAX_VALUE
            } else if (othersUntil == Long.MAX_VALUE) {
                othersUntil = System.currentTimeMillis() + 1500
            }
        }
    }

    /*
     * Spoken replies are only played for conversations this service sent a
     * turn in.
     */
    private val myTurns: MutableSet<String> = Collections.synchronizedSet(HashSet())
    /**
     * Each clip queued here moves speakingUntil to 4 s past its arrival, so busy() keeps the
     * microphone released during playback. myTurns is synchronized because send() adds to it on
     * the worker thread while this handler reads it on the bus's thread.
     */
    private val onEnvelope: (JSONObject) -> Unit = { e ->
        val body = e.optJSONObject("body")
        val id = e.optString("conversationId")
        if (body?.optString("kind") == "reply.audio" && id in myTurns &&
            !Bus.chatVisible && Prefs(this).speak
        ) {
            Envelope.bytes(body, "data")?.let { bytes ->
                player?.enqueue(bytes)
                speakingUntil = System.currentTimeMillis() + 4000
            }
        }
    }

    /**
     * startForeground runs first because a service started with startForegroundService must
     * promote itself promptly; from API 30 the microphone type is declared. running is set before
     * the thread starts, or listen() would exit at once.
     */
    override fun onCreate() {
        super.onCreate()
        Notify.channels(this)
        val n = Notify.link(this, "Listening for \"Hey Dorlario\"")
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            startForeground(
                Notify.ID_WAKE, n,
                android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
            )
        } else {
            startForeground(Notify.ID_WAKE, n)
        }
        val p = Player(this)
        // The clip has ended, not merely started — that's when the follow-up
        // window starts.
        p.onIdle = {
            // This replaces any later speakingUntil from enqueue with a 300 ms hold, so the worker
            // can pick up the follow-up soon after playback ends.
            if (Prefs(this).followUpSeconds > 0) {
                followUpAt = System.currentTimeMillis()
                speakingUntil = followUpAt + 300
            }
        }
        player = p
        Bus.envelopes.add(onEnvelope)
        running = true
        audio = getSystemService(AudioManager::class.java)
        audio?.registerAudioRecordingCallback(sharing, null)
        worker = Thread({ listen() }, "wake").also { it.start() }
        listening = true
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_NOT_STICKY
    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Clearing running lets readFully and the loop exit, and interrupt breaks Thread.sleep; the
     * recorder and model are then released in listen()'s finally block.
     */
    override fun onDestroy() {
        running = false
        listening = false
        Bus.envelopes.remove(onEnvelope)
        audio?.unregisterAudioRecordingCallback(sharing)
        worker?.interrupt()
        player?.stop()
        super.onDestroy()
    }

    /**
     * All three models are read fully into memory from assets; a missing file throws, which
     * listen() turns into a status message and stopSelf().
     */
    private fun models(): WakeWord = WakeWord(
        asset("melspectrogram.onnx"),
        asset("embedding_model.onnx"),
        asset("hey_jarvis_v0.1.onnx"),
    )

    private fun asset(name: String): ByteArray =
        assets.open("openwakeword/$name").use { it.readBytes() }

    // One block is 80 ms at 16 kHz.
    private val chunk = WakeWord.FRAME

    private fun listen() {
        val word = try { models() } catch (e: Throwable) {
            Bus.setStatus("The wake word didn't load: ${e.message}", Bus.connected)
            stopSelf()
            return
        }
        // Sensitivity is read once per worker thread, so a changed setting applies only after the
        // service restarts.
        val sense = WakeGate.forSensitivity(Prefs(this).wakeSensitivity)
        val sound = SoundGate()
        val block = ShortArray(chunk)
        var rec: AudioRecord? = null

        try {
            while (running) {
                // Let go of the mic while listening isn't wanted and look
                // again shortly.
                if (busy()) {
                    rec?.let { it.stop(); it.release() }
                    rec = null
                    mySession = -1
                    Thread.sleep(300)
                    continue
                }

                if (rec == null) {
                    // The buffer is at least 32000 bytes, which is one second of 16-bit mono at
                    // 16000 Hz.
                    val min = AudioRecord.getMinBufferSize(
                        RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT
                    )
                    val r = AudioRecord(
                        MediaRecorder.AudioSource.VOICE_RECOGNITION, RATE,
                        AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                        maxOf(min, 32000)
                    )
                    // A recorder that failed to initialise is released and retried after 2 s;
                    // busy() is checked again first.
                    if (r.state != AudioRecord.STATE_INITIALIZED) {
                        r.release()
                        Thread.sleep(2000)
                        continue
                    }
                    rec = r
                    // The session id is stored before startRecording so the recording callback can
                    // recognise this recorder as ours.
                    mySession = r.audioSessionId
                    r.startRecording()
                    // Fresh state after (re)acquiring the mic keeps audio from before a pause from
                    // counting toward detection.
                    word.reset()
                    sense.reset()
                    sound.reset()
                }

                // Right after a reply, listen once more without the wake word.
                val waited = System.currentTimeMillis() - followUpAt
                // followUpAt is cleared so the window is tried once; if the mic came back more
                // than 3 s after the reply ended, it is skipped. Utterance blocks are 100 ms, so
                // followUpSeconds 5 gives a 50-block start timeout, with 1 ignored block instead
                // of the default 3.
                if (followUpAt > 0) {
                    followUpAt = 0
                    if (waited < 3000) {
                        val patience = Prefs(this).followUpSeconds
                        Face.startListening()
                        val wav = utterance(rec, patience * 10, ignoreBlocks = 1)
                        word.reset()
                        sense.reset()
                        sound.reset()
                        if (wav != null) send(wav, trigger = "followup")
                        continue
                    }
                }
                // A short read, or running turning false, skips back to the loop check; the
                // recorder is let go, and made anew after a pause.
                if (!readFully(rec, block)) {
                    try { rec.stop(); rec.release() } catch (_: Throwable) {}
                    rec = null
                    mySession = -1
                    Thread.sleep(300)
                    continue
                }

                // The blocks the sound gate lets through go to the wake-word
                // model.
                val woken = sound.push(block, Wav.rms(block, chunk))
                    .any { sense.feed(word.process(it)) }
                // When the sound gate closes, start the word model afresh.
                if (sound.justClosed) {
                    word.reset()
                    sense.reset()
                }
                // chime() blocks the worker about 150 ms; the request is then taken with the
                // default 50-block (5 s) start timeout.
                if (woken) {
                    Face.wake()
                    Presence.show(this@WakeService)
                    chime()
                    val wav = utterance(rec)
                    word.reset()
                    sense.reset()
                    sound.reset()
                    if (wav != null) send(wav)
                }
            }
        } catch (e: InterruptedException) {
            // Normal shutdown.
        } finally {
            // Errors from stop/release are swallowed so word.close() still runs.
            rec?.let { try { it.stop(); it.release() } catch (_: Throwable) {} }
            word.close()
        }
    }

    /**
     * read may return fewer samples than asked, e.g. 1000 then 280 for a 1280 block. A zero or
     * negative result (an error code), or running turning false, yields false.
     */
    private fun readFully(rec: AudioRecord, buf: ShortArray): Boolean {
        var n = 0
        while (n < buf.size && running) {
            val r = rec.read(buf, n, buf.size - n)
            if (r <= 0) return false
            n += r
        }
        return n == buf.size
    }

    /**
     * Blocks are 1600 samples (100 ms). Each sample is written low byte first, e.g. -2 (0xFFFE)
     * becomes FE FF. Capture ends when the Endpointer leaves LISTENING or a read fails, and null
     * means nothing was heard.
     */
    private fun utterance(
        rec: AudioRecord,
        startTimeoutBlocks: Int = 50,
        ignoreBlocks: Int = 3,
    ): ByteArray? {
        val out = ByteArrayOutputStream()
        val block = ShortArray(1600)
        val ep = Endpointer(
            Endpointer.patience(Prefs(this).listenPatience),
            startTimeoutBlocks, 300, ignoreBlocks,
        )
        while (running && readFully(rec, block)) {
            for (s in block) { out.write(s.toInt() and 0xFF); out.write((s.toInt() shr 8) and 0xFF) }
            val r = Wav.rms(block, 1600)
            Face.micLevel(r)
            if (ep.feed(r) != Endpointer.State.LISTENING) break
        }
        Face.stopListening(ep.heard)
        if (!ep.heard) return null
        return Wav.wrap(out.toByteArray(), RATE)
    }

    private fun send(wav: ByteArray, trigger: String = "wake") {
        // Same conversation id as the chat, so follow-up questions carry
        // context.
        val p = Prefs(this)
        // The id is created once and saved in Prefs, then reused for every later turn.
        val id = p.conversationId ?: Envelope.newId().also { p.conversationId = it }
        myTurns.add(id)
        LinkService.send(this, Envelope.audio(wav, RATE), id, trigger)
        // Listening stays paused 6 s after sending; each arriving reply clip then sets its own 4 s
        // hold.
        speakingUntil = System.currentTimeMillis() + 6000
    }

    // A short beep to confirm the wake word was heard.
    private fun chime() {
        try {
            val tone = ToneGenerator(AudioManager.STREAM_NOTIFICATION, 60)
            tone.startTone(ToneGenerator.TONE_PROP_BEEP, 120)
            Thread.sleep(150)
            tone.release()
        } catch (_: Throwable) {}
    }

    /**
     * Evaluation short-circuits, so allowedNow() and its notification update run only when no
     * earlier condition holds; this is checked on every 80 ms loop pass.
     */
    private fun busy(): Boolean =
        paused || Ringer.ringing || System.currentTimeMillis() < speakingUntil ||
            System.currentTimeMillis() < othersUntil || !allowedNow()

    /**
     * Starts as null so the first check always posts a notification text; only the worker thread
     * touches it.
     */
    private var lastAllowed: Boolean? = null

    /**
     * Whether listening may happen at all right now, by the user's
     * [WakeWhen] choice. The notification text follows each change.
     */
    private fun allowedNow(): Boolean {
        val pm = getSystemService(PowerManager::class.java)
        // A missing PowerManager or BatteryManager counts as screen off or not charging.
        val on = pm?.isInteractive == true
        val charging = getSystemService(BatteryManager::class.java)?.isCharging == true
        val now = WakeWhen.allows(Prefs(this).wakeWhen, on, charging)
        if (now != lastAllowed) {
            lastAllowed = now
            val text = if (now) "Listening for \"Hey Dorlario\""
                else "\"Hey Dorlario\" waits for the screen or a charger. Hold the power button to talk."
            // ID_WAKE is the foreground notification's id, so this replaces its text in place.
            try {
                getSystemService(NotificationManager::class.java)
                    ?.notify(Notify.ID_WAKE, Notify.link(this, text))
            } catch (_: Throwable) {}
        }
        return now
    }

    /**
     * These fields are shared by every instance and written from player and bus callbacks while
     * the worker reads them, hence volatile.
     */
    companion object {
        private const val RATE = 16000

        /** When the last reply ended, for the follow-up window. */
        @Volatile private var followUpAt = 0L

        /** Until when a reply is expected to be playing, to ignore our own voice. */
        @Volatile private var speakingUntil = 0L

        /**
         * Set from outside the service; busy() polls it, so a change takes effect within about 300
         * ms.
         */
        @Volatile var paused = false
        @Volatile var listening = false
            private set

        fun allowed(context: Context) =
            context.checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) ==
                PackageManager.PERMISSION_GRANTED

        /**
         * For example, with the wake word on, a pairing and RECORD_AUDIO granted while not
         * listening, it starts the service. Turning any one off while listening stops it, and
         * otherwise it does nothing.
         */
        fun sync(context: Context) {
            val p = Prefs(context)
            val wantOn = p.wakeWord && p.paired && allowed(context)
            if (wantOn && !listening) {
                context.startForegroundService(Intent(context, WakeService::class.java))
            } else if (!wantOn && listening) {
                context.stopService(Intent(context, WakeService::class.java))
            }
        }
    }
}
