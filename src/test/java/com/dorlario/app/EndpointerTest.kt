/*
 * Feeds loudness levels to Endpointer one at a time and checks when it reports speech ended,
 * nothing heard, or still listening. It also checks patience for each setting.
 */
package com.dorlario.app

import com.dorlario.app.Endpointer.State
import org.junit.Assert.assertEquals
import org.junit.Test

class EndpointerTest {
    /**
     * Returns only the state after the last level.
     */
    private fun run(ep: Endpointer, vararg levels: Double) = levels.map { ep.feed(it) }.last()

    @Test
    fun speechEndsAfterThePatienceOfQuietAndNothingEndsAtTheTimeout() {
        val ep = Endpointer(3, 50, 300)
        assertEquals(State.LISTENING, run(ep, 100.0, 100.0, 2000.0, 2000.0, 100.0, 100.0, 2000.0, 100.0, 100.0))
        assertEquals(State.DONE_SPEECH, ep.feed(100.0))
        // One loud block alone is a spike, not speech.
        val spike = Endpointer(3, 5, 300)
        assertEquals(State.DONE_NOTHING, run(spike, 100.0, 2000.0, 100.0, 100.0, 100.0))
        assertEquals(State.DONE_SPEECH, run(Endpointer(3, 50, 4), 100.0, 2000.0, 2000.0, 2000.0))
        // patience maps "quick" to 8 and "patient" to 25. Any other value, here the empty string,
        // gives 15.
        assertEquals(mapOf("quick" to 8, "patient" to 25, "" to 15), listOf("quick", "patient", "").associateWith { Endpointer.patience(it) })
    }
}
