/*
 * Checks Versions.isNewer on pairs: every pair in newer must give true and every pair in not must
 * give false.
 */
package com.dorlario.app

import org.junit.Assert.assertEquals
import org.junit.Test

class VersionsTest {
    @Test
    fun partsCompareAsNumbersAndAReleaseBeatsItsSuffix() {
        val newer = listOf("0.10.0" to "0.9.0", "1.4.2" to "1.4.2-beta", "1.4.2-rc" to "1.4.2-beta", "1.0.1" to "1.0")
        // "1.4" equals "1.4.0", so it is not newer. Unparsable or empty versions never count as
        // newer.
        val not = listOf("1.4" to "1.4.0", "1.4.2-beta" to "1.4.2", "1.x" to "1.0", "" to "0.0.1")
        assertEquals(newer.map { true } + not.map { false }, (newer + not).map { (a, b) -> Versions.isNewer(a, b) })
    }
}
