/*
 * Exercises MainActivity's chat against TestCore. It covers typed lines and their replies, core
 * errors, reply audio gated by the speak preference, sending while unlinked, and the Talk button's
 * record, stop and silence paths. chat() links the phone to the core before building the activity.
 * type() fills the input found by its hint and fires the send editor action, the same route the
 * keyboard's send key takes.
 */
package com.dorlario.app

import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ChatTest {
    private val app = RuntimeEnvironment.getApplication()
    private val core = TestCore()

    @After fun stop() = core.close()

    private fun chat(): MainActivity {
        core.connect(app)
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun type(main: MainActivity, text: String) {
        val input = TestCore.find(main, EditText::class.java, "Type to DORLARIO")
        input.setText(text)
        input.onEditorAction(EditorInfo.IME_ACTION_SEND)
    }

    private fun chunk(text: String, final: Boolean) =
        JSONObject().put("kind", "reply.text-chunk").put("text", text).put("final", final)

    @Test
    fun aTypedLineGoesOutAndTheReplyGrowsOneBubble() {
        val main = chat()
        type(main, "what time is it")
        val sent = core.next("utterance.text")
        assertEquals("what time is it", sent.getJSONObject("body").getString("text"))
        // A typed line carries the saved conversationId. Replies are pushed with the line's
        // messageId as correlationId so the chat attaches them to it.
        assertEquals(Prefs(app).conversationId, sent.getString("conversationId"))
        val turn = sent.getString("messageId")
        core.push(JSONObject().put("kind", "state").put("state", "thinking"), correlationId = turn)
        TestCore.until("thinking") { "Thinking…" in TestCore.texts(main) }
        // The two chunks "It is " and "noon." must join into the single bubble "It is noon.". Only
        // the chunk marked final completes it.
        core.push(chunk("It is ", false), correlationId = turn)
        core.push(chunk("noon.", true), correlationId = turn)
        core.push(JSONObject().put("kind", "state").put("state", "idle"), correlationId = turn)
        TestCore.until("the whole reply") { "It is noon." in TestCore.texts(main) }
        // After the idle state the status text is on screen. The assertion message lists every
        // text shown, to help when it fails.
        assertTrue(TestCore.texts(main).toString(), Bus.lastStatus in TestCore.texts(main))
        assertTrue("what time is it" in TestCore.texts(main))
    }

    @Test
    fun coreErrorsShowRedExceptAddonRefusals() {
        val main = chat()
        // The addon-refused error is pushed first. Once the later model error is visible, the
        // refused one has been handled and must not appear.
        core.push(JSONObject().put("kind", "error").put("code", "addon-refused").put("message", "refused"))
        core.push(JSONObject().put("kind", "error").put("code", "model").put("message", "The model is down."))
        TestCore.until("the error") { "The model is down." in TestCore.texts(main) }
        // The shown error is drawn in Ui.BAD.
        assertEquals(Ui.BAD, TestCore.find(main, TextView::class.java, "The model is down.").currentTextColor)
        assertFalse("refused" in TestCore.texts(main))
    }

    @Test
    fun replyAudioPlaysOnlyWhenSpeakIsOn() {
        val played = TestCore.spoken()
        val main = chat()
        // Non-zero PCM bytes wrapped with a WAV header at 16000 Hz.
        val wav = Wav.wrap(ByteArray(3200) { 7 }, 16000)
        val audio = JSONObject().put("kind", "reply.audio").put("data", java.util.Base64.getEncoder().encodeToString(wav))
        Prefs(app).speak = false
        core.push(audio)
        // The marker error is pushed after the audio, so by the time it is visible the audio has
        // been handled. The 300 ms sleep then leaves room for any playback to start.
        core.push(JSONObject().put("kind", "error").put("message", "marker"))
        TestCore.until("the marker") { "marker" in TestCore.texts(main) }
        Thread.sleep(300)
        assertEquals(0, played.get())
        Prefs(app).speak = true
        core.push(audio)
        TestCore.until("the reply's sound") { played.get() == 3200 }
    }

    @Test
    fun sendingWhileNotConnectedSaysSoAndKeepsTheLine() {
        // The phone is paired but no core is connected.
        Prefs(app).paired = true
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        type(main, "hello")
        val said = TestCore.texts(main)
        assertTrue(said.toString(), "hello" in said)
        // The typed line stays on screen, and the warning is drawn in Ui.BAD.
        assertEquals(Ui.BAD, TestCore.find(main, TextView::class.java, "Not connected yet. Try again in a moment.").currentTextColor)
    }

    @Test
    fun talkSendsTheUtteranceAndShowsItsTranscript() {
        // Reads 5 through 14 count as loud, so speech starts and then ends in quiet.
        TestCore.mic(app) { it in 5..14 }
        val main = chat()
        TestCore.find(main, Button::class.java, "Talk").performClick()
        // "[Talk]" showing again marks the end of the recording.
        TestCore.until("the end of speech") { "[Talk]" in TestCore.texts(main) }
        val sent = core.next("utterance.audio")
        // A Talk-button recording is tagged with the trigger "button".
        assertEquals("button", sent.getJSONObject("source").getString("trigger"))
        core.push(JSONObject().put("kind", "utterance.text").put("text", "hello there").put("isTranscript", true),
            correlationId = sent.getString("messageId"))
        TestCore.until("the transcript") { "hello there" in TestCore.texts(main) }
    }

    @Test
    fun aSecondTapOnTalkEndsTheRecording() {
        // From the second read on, every block is loud, so the recording never ends by itself and
        // only the Stop tap can end it.
        TestCore.mic(app, paced = true) { it >= 2 }
        val main = chat()
        TestCore.find(main, Button::class.java, "Talk").performClick()
        Thread.sleep(500)
        // While recording, the button reads Stop.
        TestCore.find(main, Button::class.java, "Stop").performClick()
        TestCore.until("the end of the recording") { "[Talk]" in TestCore.texts(main) }
        core.next("utterance.audio")
    }

    @Test
    fun silenceSendsNothing() {
        TestCore.mic(app) { false }
        val main = chat()
        TestCore.find(main, Button::class.java, "Talk").performClick()
        TestCore.until("the end of listening") { "I didn't hear anything." in TestCore.texts(main) }
        // Within 300 ms either nothing arrives or whatever arrives is not an utterance.audio.
        assertTrue(core.got.poll(300, TimeUnit.MILLISECONDS).let { it == null || Envelope.kind(it) != "utterance.audio" })
    }
}
