/*
 * Drives MainActivity's pairing form under Robolectric against a TestCore that accepts only
 * TestCore.CODE. Each test builds the screen and submits the form through pair(). It then checks
 * what Prefs saved, the texts on screen and the service the app started. The core is closed after
 * every test so that its server and the Bus listeners don't carry over into the next one.
 */
package com.dorlario.app

import android.content.Intent
import android.net.Uri
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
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
class PairingTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * TestCore takes a free port and starts its mock server when it is constructed, so each test
     * instance has its own core.
     */
    private val core = TestCore()

    @After fun stop() = core.close()

    private fun pair(main: MainActivity, server: String, code: String) {
        TestCore.find(main, EditText::class.java, "Address").setText(server)
        TestCore.find(main, EditText::class.java, "Code").setText(code)
        TestCore.find(main, Button::class.java, "Pair").performClick()
        // The answer to pairing comes from another thread. The wait ends either when the form has
        // left the screen, on success, or when the Pair button is enabled again, with the answer
        // shown. This covers both outcomes.
        TestCore.until("pairing's answer") { "[Pair]" !in TestCore.texts(main) || TestCore.find(main, Button::class.java, "Pair").isEnabled }
    }

    @Test
    fun pairingByTheFormOpensTheChatAndLinksWithTheNewPairing() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        pair(main, core.base.removePrefix("http://"), TestCore.CODE)
        val prefs = Prefs(app)
        assertTrue(prefs.paired)
        assertEquals(TestCore.TOKEN, prefs.token)
        assertEquals(core.base, prefs.server)
        assertTrue(TestCore.texts(main).toString(), "[Talk]" in TestCore.texts(main))
        val started = shadowOf(app).nextStartedService
        assertEquals(LinkService.RECONNECT, started.action)
        // The recorded start intent is replayed into a real LinkService. A device.skills envelope
        // arriving at the core shows that the link uses the token that pairing just saved.
        core.link = Robolectric.buildService(LinkService::class.java, started).create().startCommand(0, 1)
        core.next("device.skills")
        assertTrue(Bus.lastStatus, Bus.connected)
    }

    @Test
    fun aRefusedOrUnreachablePairingIsShownUnderPair() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        pair(main, core.base, "ZZZZ-ZZZZ")
        val feedback = TestCore.find(main, TextView::class.java, "That code is wrong.")
        assertEquals(Ui.BAD, feedback.currentTextColor)
        assertFalse(Prefs(app).paired)
        // The second attempt has the right code but an address where the test expects no server,
        // so the form must show the unreachable message.
        pair(main, "127.0.0.1:1", TestCore.CODE)
        assertTrue(TestCore.texts(main).any { it.startsWith("Can't reach DORLARIO at http://127.0.0.1:1") })
    }

    @Test
    fun pairingLinksFillTheFormAndNotNowGoesBackToTheChat() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        // The fragment carries the code without its dash, and the field is expected to show it
        // split as K7PQ-4XY9.
        main.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("http://pc:5150/v1/pair/open#K7PQ4XY9")))
        assertTrue("Code, like K7PQ-4XY9=K7PQ-4XY9" in TestCore.texts(main.get()))
        // Being marked as paired gives "Not now" a chat to return to.
        Prefs(app).paired = true
        main.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("dorlario://pair?server=http://pc:5150&code=ABCD-EFGH")))
        assertTrue("Address, like 192.168.2.3:5150=http://pc:5150" in TestCore.texts(main.get()))
        TestCore.find(main.get(), Button::class.java, "Not now").performClick()
        assertTrue("[Talk]" in TestCore.texts(main.get()))
    }
}
