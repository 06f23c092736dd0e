/*
 * Drives the assistant session the way the system would, and checks three things: the voice round
 * trip, closing before listening starts, and the settings screen's default-assistant status.
 * open() builds a session from AssistSessionService and runs its non-public doCreate and doShow
 * through reflection. A dynamic proxy stands in for the system's voice interaction manager and
 * counts hide requests. TestCore plays the core on the other end of the link, and TestCore.mic
 * takes a predicate over read counts.
 */
package com.dorlario.app

import android.app.role.RoleManager
import android.os.Binder
import android.os.Bundle
import android.os.Looper
import android.provider.Settings
import android.service.voice.VoiceInteractionSession
import android.widget.Button
import java.lang.reflect.Proxy
import java.time.Duration
import java.util.Base64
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

@RunWith(RobolectricTestRunner::class)
class AssistTest {
    private val app = RuntimeEnvironment.getApplication()
    private val core = TestCore()
    private val hides = AtomicInteger()

    @After fun stop() = core.close()

    /**
     * Methods are looked up by name and parameter count because doCreate and doShow are not
     * public. first throws if no method matches.
     */
    private fun call(target: Any, name: String, vararg args: Any?) =
        VoiceInteractionSession::class.java.declaredMethods.first { it.name == name && it.parameterCount == args.size }
            .apply { isAccessible = true }.invoke(target, *args)

    /** Opens the assistant as the system does: its session service's new session, created and shown. */
    private fun open(): VoiceInteractionSession {
        val session = Robolectric.buildService(AssistSessionService::class.java).create().get().onNewSession(Bundle())
        val system = Class.forName("com.android.internal.app.IVoiceInteractionManagerService")
        // For primitive boolean and int returns the proxy answers false and 0, because returning
        // null there would fail when unboxed. Every other call gets null.
        val stand = Proxy.newProxyInstance(system.classLoader, arrayOf(system)) { _, m, _ ->
            if (m.name == "hideSessionFromSession") hides.incrementAndGet()
            when (m.returnType) { java.lang.Boolean.TYPE -> false; java.lang.Integer.TYPE -> 0; else -> null }
        }
        call(session, "doCreate", stand, Binder())
        call(session, "doShow", Bundle(), VoiceInteractionSession.SHOW_WITH_ASSIST, null)
        return session
    }

    /** The session's watch runs on the looper's clock. */
    private val step = Duration.ofMillis(50)

    @Test
    fun theAssistantListensSendsShowsAndSpeaksTheReplyThenCloses() {
        val played = TestCore.spoken()
        // Reads 5 through 14 count as loud, giving a stretch of speech followed by quiet.
        TestCore.mic(app) { it in 5..14 }
        core.connect(app)
        // With zero follow-up seconds, the session closes after the reply instead of listening
        // again.
        Prefs(app).followUpSeconds = 0
        Bus.chatVisible = false
        val session = open()
        TestCore.until("the question", step) { core.got.any { Envelope.kind(it) == "utterance.audio" } }
        val asked = core.next("utterance.audio")
        assertEquals("assist", asked.getJSONObject("source").getString("trigger"))
        val turn = asked.getString("conversationId")
        // Each pushed message carries the turn's conversationId so the session ties it to the
        // question it asked.
        core.push(JSONObject().put("kind", "utterance.text").put("text", "what time is it").put("isTranscript", true), conversationId = turn)
        core.push(JSONObject().put("kind", "reply.text-chunk").put("text", "Noon.").put("final", true), conversationId = turn)
        core.push(JSONObject().put("kind", "reply.audio").put("data",
            Base64.getEncoder().encodeToString(Wav.wrap(ByteArray(3200), 16000))), conversationId = turn)
        val window = session.window.window!!.decorView
        TestCore.until("the answer", step) { "what time is it" in TestCore.texts(window) && "Noon." in TestCore.texts(window) && played.get() == 3200 }
        // hides counts the proxy's hideSessionFromSession calls, so the test passes once the
        // session asks to close itself.
        TestCore.until("the close", step) { hides.get() > 0 }
    }

    @Test
    fun closedAtOnceItNeverStartsListening() {
        val reads = AtomicInteger()
        TestCore.mic(app) { reads.incrementAndGet(); false }
        Prefs(app).paired = true
        // The session is hidden straight after it is shown.
        call(open(), "doHide")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // The real-time sleep gives any background reader time to start. Zero reads shows the
        // microphone was never read, and WakeService stays unpaused.
        Thread.sleep(300)
        assertEquals(0, reads.get())
        assertFalse(WakeService.paused)
    }

    @Test
    fun settingsTellWhetherItIsTheDefaultAssistantAndOpenTheSystemsSetting() {
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        assertTrue("DORLARIO isn't the default assistant." in TestCore.texts(settings.get()))
        TestCore.find(settings.get(), Button::class.java, "Default assistant").performClick()
        // Either system settings screen is accepted as the target.
        assertTrue(shadowOf(app).nextStartedActivity.action in listOf(Settings.ACTION_VOICE_INPUT_SETTINGS, Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS))
        // The role is granted and then a fresh activity is built, so the status text reflects the
        // role as it stands at setup.
        shadowOf(app.getSystemService(RoleManager::class.java)).addHeldRole(RoleManager.ROLE_ASSISTANT)
        val again = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        assertTrue("DORLARIO is the default assistant." in TestCore.texts(again))
    }
}
