/*
 * Smoke tests that the main screens build and that the manifest declares the app's components and
 * its pairing link. The local texts() gathers the hints of edit fields and the plain text of other
 * text views, buttons included and without brackets. Unlike TestCore.texts, it also includes views
 * that are not visible.
 */
package com.dorlario.app

import android.content.ComponentName
import android.content.Intent
import android.widget.Button
import android.widget.EditText
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScreensTest {

    /**
     * EditText is matched before TextView because it is a subclass of it. Button is a TextView
     * too, so it falls under the second branch.
     */
    private fun texts(v: View): List<String> = when (v) {
        is EditText -> listOf(v.hint.toString())
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * android.R.id.content is the container that holds the activity's own content view.
     */
    private fun root(a: android.app.Activity) = a.findViewById<View>(android.R.id.content)

    @Test
    fun unpairedLauncherShowsThePairingForm() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val shown = texts(root(main))
        assertTrue(shown.toString(), "Pair" in shown && "Scan the code" in shown)
        assertTrue(shown.any { it.startsWith("Address") })
    }

    @Test
    fun settingsScanAndHudOpen() {
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // Showing the settings screen is expected to raise Bus.settingsVisible.
        assertTrue(Bus.settingsVisible)
        assertTrue("Unpair" in texts(root(settings)))
        val scan = Robolectric.buildActivity(ScanActivity::class.java).setup().get()
        assertTrue("Scan the pairing code" in texts(root(scan)))
        assertNotNull(Robolectric.buildActivity(HudActivity::class.java).setup().get().window)
    }

    @Test
    fun manifestComponentsResolve() {
        val ctx = RuntimeEnvironment.getApplication()
        val pm = ctx.packageManager
        for (s in listOf(LinkService::class, WakeService::class, DorlarioVoiceService::class,
            AssistSessionService::class, DorlarioRecognizer::class))
            // getServiceInfo and getReceiverInfo throw NameNotFoundException for a component the
            // manifest doesn't declare. So a missing component fails the test right here.
            assertNotNull(pm.getServiceInfo(ComponentName(ctx, s.java), 0))
        for (r in listOf(ActionReceiver::class, InstallReceiver::class, AdminReceiver::class))
            assertNotNull(pm.getReceiverInfo(ComponentName(ctx, r.java), 0))
        // A dashless eight-letter code in the pairing link must still resolve to MainActivity
        // through its intent filter.
        val link = Intent(Intent.ACTION_VIEW, android.net.Uri.parse("dorlario://pair?server=http://a:1&code=ABCDEFGH"))
        assertEquals(MainActivity::class.java.name, pm.resolveActivity(link, 0)?.activityInfo?.name)
    }
}
