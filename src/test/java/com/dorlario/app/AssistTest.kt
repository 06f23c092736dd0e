package com.dorlario.app

import android.Manifest
import android.app.role.RoleManager
import android.media.AudioAttributes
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
class AssistTest {
    private val app = RuntimeEnvironment.getApplication()
    private val core = TestCore()
    private val hides = AtomicInteger()

    @After fun stop() = core.close()

    private fun call(target: Any, name: String, vararg args: Any?) =
        VoiceInteractionSession::class.java.declaredMethods.first { it.name == name && it.parameterCount == args.size }
            .apply { isAccessible = true }.invoke(target, *args)

    /** Opens the assistant as the system does: its session service's new session, created and shown. */
    private fun open(): VoiceInteractionSession {
        val session = Robolectric.buildService(AssistSessionService::class.java).create().get().onNewSession(Bundle())
        val system = Class.forName("com.android.internal.app.IVoiceInteractionManagerService")
        val stand = Proxy.newProxyInstance(system.classLoader, arrayOf(system)) { _, m, _ ->
            if (m.name == "hideSessionFromSession") hides.incrementAndGet()
            when (m.returnType) { java.lang.Boolean.TYPE -> false; java.lang.Integer.TYPE -> 0; else -> null }
        }
        call(session, "doCreate", stand, Binder())
        call(session, "doShow", Bundle(), VoiceInteractionSession.SHOW_WITH_ASSIST, null)
        return session
    }

    /** Runs the main looper by a step of Robolectric's clock at each poll. */
    private fun until(what: String, ok: () -> Boolean) =
        TestCore.until(what) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); ok() }

    @Test
    fun theAssistantListensSendsShowsAndSpeaksTheReplyThenCloses() {
        val played = AtomicInteger()
        ShadowAudioTrack.addAudioDataListener { track, bytes, _ ->
            if (track.audioAttributes.usage == AudioAttributes.USAGE_ASSISTANT) played.addAndGet(bytes.size)
        }
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        var block = 0
        ShadowAudioRecord.setSourceProvider {
            object : ShadowAudioRecord.AudioRecordSource {
                override fun readInShortArray(data: ShortArray, offset: Int, size: Int, isBlocking: Boolean): Int {
                    val loud = block++ in 5..14
                    for (i in 0 until size) data[offset + i] = if (!loud) 0 else if (i % 2 == 0) 3000 else -3000
                    return size
                }
            }
        }
        core.connect(app)
        Prefs(app).followUpSeconds = 0
        Bus.chatVisible = false
        val session = open()
        until("the question") { core.got.any { Envelope.kind(it) == "utterance.audio" } }
        val asked = core.next("utterance.audio")
        assertEquals("assist", asked.getJSONObject("source").getString("trigger"))
        val turn = asked.getString("conversationId")
        core.push(JSONObject().put("kind", "utterance.text").put("text", "what time is it").put("isTranscript", true), conversationId = turn)
        core.push(JSONObject().put("kind", "reply.text-chunk").put("text", "Noon.").put("final", true), conversationId = turn)
        core.push(JSONObject().put("kind", "reply.audio").put("data",
            Base64.getEncoder().encodeToString(Wav.wrap(ByteArray(3200), 16000))), conversationId = turn)
        val window = session.window.window!!.decorView
        until("the answer") { "what time is it" in TestCore.texts(window) && "Noon." in TestCore.texts(window) && played.get() == 3200 }
        until("the close") { hides.get() > 0 }
    }

    @Test
    fun settingsTellWhetherItIsTheDefaultAssistantAndOpenTheSystemsSetting() {
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        assertTrue("DORLARIO isn't the default assistant." in TestCore.texts(settings.get()))
        TestCore.find(settings.get(), Button::class.java, "Default assistant").performClick()
        assertTrue(shadowOf(app).nextStartedActivity.action in listOf(Settings.ACTION_VOICE_INPUT_SETTINGS, Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS))
        shadowOf(app.getSystemService(RoleManager::class.java)).addHeldRole(RoleManager.ROLE_ASSISTANT)
        val again = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        assertTrue("DORLARIO is the default assistant." in TestCore.texts(again))
    }
}
