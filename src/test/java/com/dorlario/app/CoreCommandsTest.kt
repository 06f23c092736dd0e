/*
 * Checks how the app handles commands pushed by the core. These are announcements, ringing with
 * its Stop and Snooze actions, timer countdowns, presence asks, and phone tool calls that need an
 * installed addon. A notification action is fired by taking the saved intent out of its
 * PendingIntent through Robolectric and passing it straight to ActionReceiver.onReceive. stop()
 * silences Ringer before closing the core, because Ringer.ringing is static state that would
 * otherwise carry into the next test.
 */
package com.dorlario.app

import android.app.KeyguardManager
import android.app.NotificationManager
import android.app.admin.DevicePolicyManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.media.AudioAttributes
import java.io.File
import java.util.Base64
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
class CoreCommandsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val core = TestCore()
    private val notes = app.getSystemService(NotificationManager::class.java)

    @After fun stop() { Ringer.stop(app); core.close() }

    /**
     * Returns null when no active notification has that id.
     */
    private fun note(id: Int) = notes.activeNotifications.firstOrNull { it.id == id }

    private fun fire(id: Int, action: String) {
        val n = note(id)!!.notification
        // first throws if the notification has no action with that title.
        val intent = shadowOf(n.actions.first { it.title == action }.actionIntent).savedIntent
        ActionReceiver().onReceive(app, intent)
    }

    @Test
    fun anAnnouncementNotifiesShowsInTheChatAndSpeaksUnlessItRings() {
        val spoken = TestCore.spoken()
        core.connect(app)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val audio = Base64.getEncoder().encodeToString(Wav.wrap(ByteArray(3200) { 9 }, 16000))
        // "m-1" is the message id, and the announcement's notification id is its hashCode.
        core.push(JSONObject().put("kind", "announce").put("text", "Tea is ready.").put("audio", audio), "m-1")
        TestCore.until("the announcement's sound") { spoken.get() == 3200 }
        assertEquals(Notify.ALERTS, note("m-1".hashCode())!!.notification.channelId)
        assertTrue("Tea is ready." in TestCore.texts(main))
        // This announcement rings, and its audio clip is expected not to play.
        core.push(JSONObject().put("kind", "announce").put("text", "Found you.").put("audio", audio).put("ring", true))
        TestCore.until("the ring") { Ringer.ringing && "Found you." in TestCore.texts(main) }
        // The player plays in order: a later clip's end shows whether the ring's clip played.
        core.push(JSONObject().put("kind", "announce").put("text", "Bye.").put("audio", audio))
        // Counting reaches 6400 bytes, two clips of 3200, rather than 9600, which shows the
        // ringing announcement's clip was skipped.
        TestCore.until("the next sound") { spoken.get() >= 6400 }
        assertEquals(6400, spoken.get())
    }

    @Test
    fun ringingStopsAndSnoozesFromItsNotification() {
        // Counts only bytes played with alarm usage, separately from ordinary speech.
        val alarm = TestCore.spoken(AudioAttributes.USAGE_ALARM)
        core.connect(app)
        core.push(JSONObject().put("kind", "announce").put("text", "Time is up.").put("ring", true).put("jobId", "job-1"))
        TestCore.until("the ring") { Ringer.ringing && note(Notify.ID_RING) != null }
        assertEquals(Notify.RING, note(Notify.ID_RING)!!.notification.channelId)
        TestCore.until("the alarm sound") { alarm.get() > 0 }
        // Stop ends the ring and removes its notification.
        fire(Notify.ID_RING, "Stop")
        assertFalse(Ringer.ringing)
        assertEquals(null, note(Notify.ID_RING))
        Thread.sleep(200)   // a write under way when Stop came may still end
        val heard = alarm.get()
        Thread.sleep(500)
        // The alarm count no longer grows after Stop.
        assertEquals(heard, alarm.get())
        // Stop sends timer.control with the job's id and the action "stop".
        val stop = core.next("timer.control").getJSONObject("body")
        assertEquals("job-1" to "stop", stop.getString("jobId") to stop.getString("action"))
        // A second ring on the same job exercises Snooze.
        core.push(JSONObject().put("kind", "announce").put("text", "Time is up.").put("ring", true).put("jobId", "job-1"))
        TestCore.until("the second ring") { Ringer.ringing && note(Notify.ID_RING) != null }
        fire(Notify.ID_RING, "Snooze")
        assertFalse(Ringer.ringing)
        assertEquals("snooze", core.next("timer.control").getJSONObject("body").getString("action"))
    }

    @Test
    fun aCountdownIsCancelledByItsLabelAndClearedByTheCore() {
        core.connect(app)
        // The countdown's notification id is derived from its job id.
        val id = Notify.countdownId("job-2")
        val countdown = JSONObject().put("kind", "timer.countdown").put("jobId", "job-2").put("label", "tea")
            .put("endsAt", System.currentTimeMillis() + 60_000)
        core.push(countdown)
        TestCore.until("the countdown") { note(id) != null }
        assertEquals(Notify.COUNTDOWN, note(id)!!.notification.channelId)
        fire(id, "Cancel")
        assertEquals(null, note(id))
        // Cancel sends the core a typed-style request built from the label: "tea" becomes "Cancel
        // the tea timer".
        assertEquals("Cancel the tea timer", core.next("utterance.text").getJSONObject("body").getString("text"))
        core.push(countdown)
        TestCore.until("the countdown again") { note(id) != null }
        // timer.cleared from the core removes the countdown notification.
        core.push(JSONObject().put("kind", "timer.cleared").put("jobId", "job-2"))
        TestCore.until("the clearing") { note(id) == null }
    }

    @Test
    fun presenceAskIsAnsweredHereWithItsAskId() {
        core.connect(app)
        core.push(JSONObject().put("kind", "presence.ask").put("askId", "ask-7").put("text", "Are you home?"))
        TestCore.until("the ask's notification") { note("ask-7".hashCode()) != null }
        // Tapping Here answers with presence.here carrying the same askId and removes the ask's
        // notification.
        fire("ask-7".hashCode(), "Here")
        assertEquals("ask-7", core.next("presence.here").getJSONObject("body").getString("askId"))
        assertEquals(null, note("ask-7".hashCode()))
    }

    @Test
    fun phoneToolsNeedAnAddonAndEachCallGetsOneResult() {
        core.connect(app)
        fun call(tool: String, args: JSONObject = JSONObject()): JSONObject {
            // Each call gets a fresh message id. The result must carry it as correlationId and
            // echo the callId, so every call gets exactly one matching result.
            val asked = Envelope.newId()
            core.push(JSONObject().put("kind", "tool.call").put("callId", "c-$tool").put("tool", tool).put("args", args), asked)
            val answer = core.next("tool.result")
            assertEquals(asked, answer.getString("correlationId"))
            return answer.getJSONObject("body").also { assertEquals("c-$tool", it.getString("callId")) }
        }
        // With no addon installed, the call comes back as an error and the phone does not ring.
        assertTrue(call("ring").getBoolean("isError"))
        assertFalse(Ringer.ringing)

        // Writing a bare manifest straight into filesDir/addons/tools is enough to enable the
        // three tools it lists.
        File(app.filesDir, "addons/tools").apply { mkdirs() }.resolve("dorlario.json").writeText(
            """{"id":"tools","tools":[{"name":"ring"},{"name":"lock"},{"name":"open-app"}]}""")
        assertFalse(call("ring").getBoolean("isError"))
        assertTrue(Ringer.ringing)
        // Without device admin, lock returns an explanation instead of locking.
        assertEquals("Lock is off in DORLARIO's settings on the phone.", call("lock").getString("result"))
        // Once AdminReceiver is an active admin, lock succeeds and the keyguard is locked.
        shadowOf(app.getSystemService(DevicePolicyManager::class.java)).setActiveAdmin(AdminReceiver.component(app))
        assertEquals("Locked." to false, call("lock").let { it.getString("result") to it.getBoolean("isError") })
        assertTrue(app.getSystemService(KeyguardManager::class.java).isKeyguardLocked)

        val maps = ResolveInfo().apply {
            nonLocalizedLabel = "Maps"
            activityInfo = ActivityInfo().apply { packageName = "com.example.maps"; name = "com.example.maps.Main" }
        }
        // Registers a launcher activity labelled Maps for the app search to find.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), maps)
        assertFalse(call("open-app", JSONObject().put("app", "the maps app")).getBoolean("isError"))
        // "the maps app" resolves to Maps, and the result is an "Open Maps" notification rather
        // than a direct launch.
        assertEquals("Open Maps", note(Notify.ID_OPEN_APP)!!.notification.extras.getString("android.title"))
        // A name that matches no launcher app is an error.
        assertTrue(call("open-app", JSONObject().put("app", "weather")).getBoolean("isError"))
    }
}
