/*
 * Checks AppMatch.find's ranking: an exact name beats a match on the same words in any order,
 * which beats a match with spaces removed. Filler such as "the", "app" and "please" is ignored,
 * and input with no match returns null.
 */
package com.dorlario.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class AppMatchTest {
    private val apps = listOf("Google Play Store", "Play Games", "Play Store", "Camera", "WhatsApp")
    private fun find(said: String) = AppMatch.find(said, apps) { it }

    @Test
    fun exactBeatsWordsBeatsSquashedAndFillerIsDropped() {
        assertEquals("Play Store", find("open the Play Store app, please"))
        assertEquals("Play Games", find("games play"))
        assertEquals("WhatsApp", find("whats app"))
        assertNull(find("the app"))
        assertNull(find("calculator"))
    }
}
