package com.dorlario.app

import android.app.NotificationManager
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CoreCommandsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val core = TestCore()
    private val notes = app.getSystemService(NotificationManager::class.java)

    @After fun stop() = core.close()

    private fun fire(id: Int, action: String) {
        val n = notes.activeNotifications.first { it.id == id }.notification
        val intent = shadowOf(n.actions.first { it.title == action }.actionIntent).savedIntent
        ActionReceiver().onReceive(app, intent)
    }

    @Test
    fun presenceAskIsAnsweredHereWithItsAskId() {
        core.connect(app)
        core.push(JSONObject().put("kind", "presence.ask").put("askId", "ask-7").put("text", "Are you home?"))
        TestCore.until("the ask's notification") { notes.activeNotifications.any { it.id == "ask-7".hashCode() } }
        fire("ask-7".hashCode(), "Here")
        assertEquals("ask-7", core.next("presence.here").getJSONObject("body").getString("askId"))
        assertEquals(0, notes.activeNotifications.count { it.id == "ask-7".hashCode() })
    }
}
