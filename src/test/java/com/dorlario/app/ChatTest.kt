package com.dorlario.app

import android.Manifest
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack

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

    private fun reply(turn: String, body: JSONObject) =
        core.phone!!.send(JSONObject().put("schema", Envelope.SCHEMA).put("messageId", Envelope.newId())
            .put("correlationId", turn).put("body", body).toString())

    private fun chunk(text: String, final: Boolean) =
        JSONObject().put("kind", "reply.text-chunk").put("text", text).put("final", final)

    /** The microphone gives 100 ms blocks, loud where loud(block) says so, else silent. */
    private fun mic(paced: Boolean = false, loud: (Int) -> Boolean) {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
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

    @Test
    fun aTypedLineGoesOutAndTheReplyGrowsOneBubble() {
        val main = chat()
        type(main, "what time is it")
        val sent = core.next("utterance.text")
        assertEquals("what time is it", sent.getJSONObject("body").getString("text"))
        assertEquals(Prefs(app).conversationId, sent.getString("conversationId"))
        val turn = sent.getString("messageId")
        reply(turn, JSONObject().put("kind", "state").put("state", "thinking"))
        TestCore.until("thinking") { "Thinking…" in TestCore.texts(main) }
        reply(turn, chunk("It is ", false))
        reply(turn, chunk("noon.", true))
        reply(turn, JSONObject().put("kind", "state").put("state", "idle"))
        TestCore.until("the whole reply") { "It is noon." in TestCore.texts(main) }
        assertTrue(TestCore.texts(main).toString(), Bus.lastStatus in TestCore.texts(main))
        assertTrue("what time is it" in TestCore.texts(main))
    }

    @Test
    fun coreErrorsShowRedExceptAddonRefusals() {
        val main = chat()
        core.push(JSONObject().put("kind", "error").put("code", "addon-refused").put("message", "refused"))
        core.push(JSONObject().put("kind", "error").put("code", "model").put("message", "The model is down."))
        TestCore.until("the error") { "The model is down." in TestCore.texts(main) }
        assertEquals(Ui.BAD, TestCore.find(main, TextView::class.java, "The model is down.").currentTextColor)
        assertFalse("refused" in TestCore.texts(main))
    }

    @Test
    fun replyAudioPlaysOnlyWhenSpeakIsOn() {
        val played = AtomicInteger()
        ShadowAudioTrack.addAudioDataListener { _, bytes, _ -> played.addAndGet(bytes.size) }
        val main = chat()
        val wav = Wav.wrap(ByteArray(3200) { 7 }, 16000)
        val audio = JSONObject().put("kind", "reply.audio").put("data", java.util.Base64.getEncoder().encodeToString(wav))
        Prefs(app).speak = false
        core.push(audio)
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
        Prefs(app).paired = true
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        type(main, "hello")
        val said = TestCore.texts(main)
        assertTrue(said.toString(), "hello" in said)
        assertEquals(Ui.BAD, TestCore.find(main, TextView::class.java, "Not connected yet. Try again in a moment.").currentTextColor)
    }

    @Test
    fun talkSendsTheUtteranceAndShowsItsTranscript() {
        mic { it in 5..14 }
        val main = chat()
        TestCore.find(main, Button::class.java, "Talk").performClick()
        TestCore.until("the end of speech") { "[Talk]" in TestCore.texts(main) }
        val sent = core.next("utterance.audio")
        assertEquals("button", sent.getJSONObject("source").getString("trigger"))
        reply(sent.getString("messageId"), JSONObject().put("kind", "utterance.text").put("text", "hello there").put("isTranscript", true))
        TestCore.until("the transcript") { "hello there" in TestCore.texts(main) }
    }

    @Test
    fun aSecondTapOnTalkEndsTheRecording() {
        mic(paced = true) { it >= 2 }
        val main = chat()
        TestCore.find(main, Button::class.java, "Talk").performClick()
        Thread.sleep(500)
        TestCore.find(main, Button::class.java, "Stop").performClick()
        TestCore.until("the end of the recording") { "[Talk]" in TestCore.texts(main) }
        core.next("utterance.audio")
    }

    @Test
    fun silenceSendsNothing() {
        mic { false }
        val main = chat()
        TestCore.find(main, Button::class.java, "Talk").performClick()
        TestCore.until("the end of listening") { "I didn't hear anything." in TestCore.texts(main) }
        assertTrue(core.got.poll(300, TimeUnit.MILLISECONDS).let { it == null || Envelope.kind(it) != "utterance.audio" })
    }
}
