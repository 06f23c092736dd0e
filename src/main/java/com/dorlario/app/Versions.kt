/*
 * Orders version strings for the updater: split cuts off any release suffix and turns the dotted
 * core into integers, compare walks the parts, and isNewer reduces the result to a strict yes or
 * no.
 */
package com.dorlario.app

/** Dotted versions compared as numbers, so "0.10.0" is newer than "0.9.0"
 *  and "1.4.2" than "1.4.1-beta". */
object Versions {

    /** Negative when [a] is older than [b], zero when equal, positive when
     *  newer. Missing parts count as zero ("1.4" equals "1.4.0"); parts
     *  compare as numbers, and a part that is not a number counts as zero;
     *  a version without a release suffix is newer than one with. */
    fun compare(a: String, b: String): Int {
        val (pa, ra) = split(a)
        val (pb, rb) = split(b)
        // Example "0.10.0" against "0.9.0": the parts are [0,10,0] and [0,9,0], so at index 1, 10
        // > 9 and the result is positive.
        for (i in 0 until maxOf(pa.size, pb.size)) {
            val x = pa.getOrElse(i) { 0 }
            val y = pb.getOrElse(i) { 0 }
            if (x != y) return x.compareTo(y)
        }
        // "1.4.2" with no suffix beats "1.4.2-beta"; two absent compare equal.
        return when {
            ra == null && rb == null -> 0
            ra == null -> 1
            rb == null -> -1
            else -> ra.compareTo(rb)
        }
    }

    /** True only when [candidate] is strictly newer. Any failure to compare
     *  counts as not newer. */
    fun isNewer(candidate: String, current: String): Boolean =
        runCatching { compare(candidate, current) > 0 }.getOrDefault(false)

    private fun split(v: String): Pair<List<Int>, String?> {
        // Only the first dash splits, so in "1.2-rc-1" the suffix is "rc-1".
        val dash = v.indexOf('-')
        val core = if (dash >= 0) v.substring(0, dash) else v
        val release = if (dash >= 0) v.substring(dash + 1) else null
        return core.split('.').map { it.toIntOrNull() ?: 0 } to release
    }
}
