/*
 * Checks how the face is drawn and how Presence shows it. The first test renders HudView into a
 * 240-pixel bitmap for each FaceState and requires every pair of pictures to differ. The second
 * checks that Presence adds a window when overlays are allowed. Otherwise it posts a full-screen
 * notification whose HudActivity later finishes on its own. NATIVE graphics mode makes Canvas
 * drawing produce real pixels to compare.
 */
package com.dorlario.app

import android.app.NotificationManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.WindowManagerGlobal
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HudTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Face is shared state, so each test leaves the overlay hidden and the face idle.
     */
    @After fun stop() { HudOverlay.hide(); state("idle") }

    /**
     * The body is wrapped the way an envelope carries it.
     */
    private fun state(s: String) = Face.onEnvelope(JSONObject().put("body", JSONObject().put("kind", "state").put("state", s)))

    private fun draw(v: View): Bitmap {
        v.measure(View.MeasureSpec.makeMeasureSpec(240, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(240, View.MeasureSpec.EXACTLY))
        v.layout(0, 0, 240, 240)
        return Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888).also { v.draw(Canvas(it)) }
    }

    @Test
    fun theFaceDrawsEachStateDifferently() {
        val hud = HudView(app)
        val drawn = mutableMapOf<FaceState, Bitmap>()
        for (s in listOf("idle", "hearing", "thinking", "speaking")) {
            state(s)
            drawn[Face.state] = draw(hud)
        }
        state("idle")
        // The listening face comes from startListening rather than from an envelope.
        Face.startListening()
        drawn[Face.state] = draw(hud)
        Face.stopListening(true)
        // An error envelope produces the error face.
        Face.onEnvelope(JSONObject().put("body", JSONObject().put("kind", "error").put("message", "down")))
        drawn[Face.state] = draw(hud)
        // Every FaceState entry must have been reached and drawn.
        assertEquals(FaceState.entries.toSet(), drawn.keys)
        val kinds = drawn.values.toList()
        // Compares each pair once, with j below i, so any two identical pictures fail and the
        // message names both states.
        for (i in kinds.indices) for (j in 0 until i) assertFalse("${drawn.keys.toList()[i]} looks like ${drawn.keys.toList()[j]}", kinds[i].sameAs(kinds[j]))
    }

    @Test
    fun presenceShowsTheOverlayWhenAllowedElseTheFullScreenHudThatClosesWhenQuiet() {
        // Reflection reads WindowManagerGlobal's list of views to count the windows currently
        // attached.
        val views = WindowManagerGlobal::class.java.getDeclaredField("mViews").apply { isAccessible = true }
        fun shown() = (views.get(WindowManagerGlobal.getInstance()) as List<*>).size
        ShadowSettings.setCanDrawOverlays(true)
        val before = shown()
        Face.wake()
        Presence.show(app)
        shadowOf(Looper.getMainLooper()).idle()
        // With overlays allowed, exactly one window is added.
        assertEquals(before + 1, shown())
        HudOverlay.hide()
        // Ends the wake before the full-screen half of the test.
        Face.stopListening(false)

        ShadowSettings.setCanDrawOverlays(false)
        Presence.show(app)
        shadowOf(Looper.getMainLooper()).idle()
        val note = app.getSystemService(NotificationManager::class.java).activeNotifications.first { it.id == Notify.ID_ASSISTANT }
        // Opens HudActivity with the intent saved in the notification's full-screen PendingIntent.
        val hud = Robolectric.buildActivity(HudActivity::class.java, shadowOf(note.notification.fullScreenIntent).savedIntent).setup()
        assertFalse(hud.get().isFinishing)
        // Quiet is counted by the wall clock, the HUD's watch by the looper's.
        TestCore.until("the HUD's close", Duration.ofMillis(250)) { hud.get().isFinishing }
    }
}
