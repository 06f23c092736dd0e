/*
 * Tests WakeService's wake-word listening, using a microphone fed with real speech produced by
 * external tools. mic() scripts the samples that the shadow AudioRecord hands out and counts every
 * read in heard. listen() turns on the wake word, grants the microphone and builds the service
 * from the intent that WakeService.sync started. Teardown destroys the service, stops Ringer,
 * clears the static paused flag and closes the core, because these outlive a single test.
 */
package com.dorlario.app

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.media.AudioRecord
import java.io.File
import java.util.Base64
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAudioRecord

@RunWith(RobolectricTestRunner::class)
class WakeTest {
    private val app = RuntimeEnvironment.getApplication()
    private val core = TestCore()
    private val notes = app.getSystemService(NotificationManager::class.java)
    private var wake: ServiceController<WakeService>? = null

    /** Samples that the microphone has given. */
    private val heard = AtomicInteger()

    @After fun stop() { wake?.destroy(); Ringer.stop(app); WakeService.paused = false; core.close() }

    /** Speech as espeak-ng says it, at 16 kHz mono by sox. */
    private fun say(text: String): ShortArray {
        val raw = File.createTempFile("said", ".wav").apply { deleteOnExit() }
        val wav = File.createTempFile("said16k", ".wav").apply { deleteOnExit() }
        // A missing program or a nonzero exit code fails the test, so both the speech synthesizer
        // and sox must be on the path.
        check(ProcessBuilder("espeak-ng", "-w", raw.path, text).start().waitFor() == 0)
        check(ProcessBuilder("sox", raw.path, "-r", "16000", "-c", "1", "-b", "16", wav.path).start().waitFor() == 0)
        val b = wav.readBytes()
        // Skips the 44-byte header of a plain WAV file and joins little-endian byte pairs. The low
        // byte is masked to 0..255 and the high byte is shifted with its sign. For example, 0x10
        // and 0xFF give -240.
        return ShortArray((b.size - 44) / 2) { ((b[44 + 2 * it].toInt() and 0xFF) or (b[45 + 2 * it].toInt() shl 8)).toShort() }
    }

    /**
     * At 16000 samples a second, quiet(0.5) gives 8000 zero samples.
     */
    private fun quiet(seconds: Double) = ShortArray((seconds * 16000).toInt())

    /** The microphone hears these samples at once, then silence in real time; returns their count. */
    private fun mic(vararg parts: ShortArray): Int {
        val all = parts.reduce { a, b -> a + b }
        ShadowAudioRecord.setSourceProvider {
            object : ShadowAudioRecord.AudioRecordSource {
                override fun readInShortArray(data: ShortArray, offset: Int, size: Int, isBlocking: Boolean): Int {
                    // heard counts every sample read so far, so its old value is the index of the
                    // next scripted sample. Reads past the end are filled with zeros.
                    val at = heard.getAndAdd(size)
                    for (i in 0 until size) data[offset + i] = all.getOrElse(at + i) { 0 }
                    // Once the script is used up, each read sleeps as long as its samples would
                    // last, which is size / 16 ms at 16 kHz. For example, 1600 samples take 100
                    // ms.
                    if (at >= all.size) Thread.sleep(size / 16L)
                    return size
                }
            }
        }
        return all.size
    }

    private fun listen() {
        Prefs(app).wakeWord = true
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        WakeService.sync(app)
        // sync is expected to have started WakeService. Its start intent is replayed into a
        // service built by Robolectric.
        val started = shadowOf(app).nextStartedService
        assertEquals(WakeService::class.java.name, started.component!!.className)
        wake = Robolectric.buildService(WakeService::class.java, started).create()
    }

    @Test
    fun heyJarvisWakesItSendsTheRequestPlaysTheReplyAndListensOnceMore() {
        val played = TestCore.spoken()
        core.connect(app)
        // The script is a wake phrase, then a question, then a follow-up, each separated by
        // silence.
        mic(quiet(0.5), say("hey jarvis"), quiet(1.2), say("what time is it"), quiet(2.0), say("and tomorrow"), quiet(1.0))
        listen()
        val asked = core.next("utterance.audio")
        assertEquals("wake", asked.getJSONObject("source").getString("trigger"))
        TestCore.until("the face") { notes.activeNotifications.any { it.id == Notify.ID_ASSISTANT } }
        // 3200 zero bytes are 1600 16-bit samples, which is 100 ms at 16 kHz. played must reach
        // exactly those 3200 bytes.
        val wav = Base64.getEncoder().encodeToString(Wav.wrap(ByteArray(3200), 16000))
        core.push(JSONObject().put("kind", "reply.audio").put("data", wav), conversationId = asked.getString("conversationId"))
        TestCore.until("the reply's sound") { played.get() == 3200 }
        // The wait only peeks at got. next() then takes the follow-up and checks its trigger.
        TestCore.until("the follow-up") { core.got.any { Envelope.kind(it) == "utterance.audio" } }
        assertEquals("followup", core.next("utterance.audio").getJSONObject("source").getString("trigger"))
    }

    @Test
    fun otherSpeechAndSilenceWakeNothing() {
        core.connect(app)
        val said = mic(quiet(1.0), say("what time is it"), quiet(1.0))
        listen()
        // The wait lasts until all the speech and one more second (16000 samples) have been read,
        // so the service has heard everything.
        TestCore.until("all of it heard") { heard.get() > said + 16000 }
        assertNull(core.got.firstOrNull { Envelope.kind(it) == "utterance.audio" })
        assertFalse(notes.activeNotifications.any { it.id == Notify.ID_ASSISTANT })
    }

    @Test
    fun aMicrophoneThatStopsWorkingIsOpenedAnew() {
        val recorders = mutableSetOf<AudioRecord>()
        ShadowAudioRecord.setSourceProvider { record ->
            val first = synchronized(recorders) { recorders.add(record); recorders.first() } === record
            object : ShadowAudioRecord.AudioRecordSource {
                override fun readInShortArray(data: ShortArray, offset: Int, size: Int, isBlocking: Boolean) =
                    if (first) AudioRecord.ERROR_DEAD_OBJECT else { Thread.sleep(size / 16L); size }
            }
        }
        Prefs(app).paired = true
        listen()
        // A second recorder shows that the service opened the microphone again.
        TestCore.until("a new recorder") { synchronized(recorders) { recorders.size } > 1 }
    }

    @Test
    fun itListensOnlyWhenSetAndAllowedAndPausesForOthers() {
        Prefs(app).paired = true
        // Being paired is not enough: with the wake word off, sync starts no service.
        WakeService.sync(app)
        assertNull(shadowOf(app).nextStartedService)
        mic(quiet(1.0))
        listen()
        // Listening is judged by heard growing over 700 ms.
        fun hears(): Boolean { val at = heard.get(); Thread.sleep(700); return heard.get() > at }
        // An earlier test's reply may still hold it for a few seconds.
        TestCore.until("listening") { hears() }
        WakeService.paused = true
        // The 400 ms pauses give the service time to stop reading before hears() is checked.
        Thread.sleep(400)
        assertFalse(hears())
        WakeService.paused = false
        Ringer.start(app, "Ringing.", null)
        Thread.sleep(400)
        assertFalse(hears())
        Ringer.stop(app)
        assertTrue(hears())
        // Once a charger is required, reading stops and the wake notification explains why.
        Prefs(app).wakeWhen = WakeWhen.CHARGING
        Thread.sleep(400)
        assertFalse(hears())
        assertEquals("\"Hey Dorlario\" waits for the screen or a charger. Hold the power button to talk.",
            notes.activeNotifications.first { it.id == Notify.ID_WAKE }.notification.extras.getString("android.text"))
        Prefs(app).wakeWord = false
        WakeService.sync(app)
        // Turning the wake word off makes sync stop the service.
        assertEquals(WakeService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }
}
