/*
 * Turns a stream of per-frame scores into discrete wake decisions by counting consecutive frames
 * at or above a threshold.
 */
package com.dorlario.app

/** Decides when an utterance is the wake word, whatever detector produced
 *  the score behind it. It takes a run of [patience] frames at or above
 *  the threshold, so a single loud frame does not count. */
class WakeGate(val threshold: Float, val patience: Int = 3) {

    private var run = 0

    /** True exactly once when [score] completes a run of [patience] frames
     *  at or above the threshold. Resets on any quiet frame. */
    fun feed(score: Float): Boolean {
        run = if (score >= threshold) run + 1 else 0
        if (run >= patience) {
            // Clearing the count means a sustained loud stretch fires again after each further
            // patience frames: with patience 3, frames 3 and 6 both return true.
            run = 0
            return true
        }
        return false
    }

    fun reset() { run = 0 }

    companion object {
        /** The gate for a user's preference. "strict" asks for higher
         *  scores; "relaxed" accepts lower ones. */
        fun forSensitivity(name: String?): WakeGate = when (name?.lowercase()) {
            "strict" -> WakeGate(threshold = 0.80f)
            "relaxed" -> WakeGate(threshold = 0.40f)
            else -> WakeGate(threshold = 0.50f)
        }
    }
}
