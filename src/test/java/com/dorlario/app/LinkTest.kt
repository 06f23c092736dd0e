/*
 * Checks LinkService. It runs in the foreground under the link notification, reconnects and sends
 * device.skills again after the core comes back, and reports a refused token in Bus.lastStatus. It
 * also stops when the phone is unpaired in settings.
 */
package com.dorlario.app

import android.content.Intent
import android.os.Looper
import android.widget.Button
import java.time.Duration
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
class LinkTest {
    private val app = RuntimeEnvironment.getApplication()
    private val core = TestCore()

    @After fun stop() = core.close()

    @Test
    fun theLinkRunsInTheForegroundAdvertisesAndComesBack() {
        core.connect(app)
        val service = shadowOf(core.link!!.get())
        assertEquals(Notify.ID_LINK, service.lastForegroundNotificationId)
        assertEquals(Notify.LINK, service.lastForegroundNotification.channelId)
        assertTrue(Bus.lastStatus, Bus.connected)
        // Wrapped in runCatching so an exception while shutting down cannot fail the test.
        runCatching { core.server.shutdown() }
        TestCore.until("the drop") { !Bus.connected }
        // A new TestCore on the same port stands for the core coming back. use closes it at the
        // end.
        TestCore(core.server.port).use { back ->
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
            back.next("device.skills")
            TestCore.until("the link back") { Bus.connected }
            // The READVERTISE action sends device.skills again over the link that is already up.
            core.link!!.withIntent(Intent(app, LinkService::class.java).setAction(LinkService.READVERTISE)).startCommand(0, 2)
            back.next("device.skills")
        }
    }

    @Test
    fun aRefusedTokenShowsInTheStatus() {
        // The core refuses the token "old", and the status asks for pairing again.
        core.connect(app, token = "old")
        TestCore.until("the refusal") { Bus.lastStatus == "DORLARIO refused this phone. Pair it again." }
        assertFalse(Bus.connected)
    }

    @Test
    fun unpairingInSettingsStopsTheLinkAndShowsTheForm() {
        core.connect(app)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        TestCore.find(settings, Button::class.java, "Unpair").performClick()
        assertFalse(Prefs(app).paired)
        assertEquals(LinkService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        // Pausing and resuming makes MainActivity show the Pair form once the phone is unpaired.
        main.pause().resume()
        assertTrue("[Pair]" in TestCore.texts(main.get()))
    }
}
