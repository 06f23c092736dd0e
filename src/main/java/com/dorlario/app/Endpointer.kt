/*
 * Decides per audio block when a listening turn ends. feed takes one block's RMS and returns
 * LISTENING until one of three things happens: speech has begun and then gone quiet, no speech
 * began in time, or maxBlocks is reached. Nothing resets its counters or floor, so each instance
 * serves one turn.
 */
package com.dorlario.app

/**
 * Voice-activity endpointing in plain logic.
 *
 * Energy relative to a *learned* ambient floor separates speech from background noise. It is fed
 * one audio block's RMS at a time and says when the user has spoken and then gone quiet. Pure and
 * time-free (it counts blocks), so it is unit-testable without a real microphone.
 */
class Endpointer(
    // Quiet blocks after speech before the utterance counts as finished.
    private val patienceBlocks: Int,
    // How many blocks of do-nothing before we give up waiting for any speech at all.
    private val startTimeoutBlocks: Int,
    // Hard safety cap so an open mic can never run forever.
    private val maxBlocks: Int,
    // Blocks to ignore from the start.
    private val ignoreBlocks: Int = 0,
) {
    companion object {
        // The onset gate sits close to the learned floor, and the floor-learn is slow upward (see
        // learn() below), so a modest rise over the floor registers as speech.
        const val START_RUN = 2            // consecutive loud blocks to begin
        /**
         * With floor 100, start is max(450, 300) = 450 and keep is max(250, 180) = 250; with floor
         * 300 they become 900 and 540.
         */
        const val MIN_START = 450.0        // absolute loudness floor for onset
        const val MIN_KEEP = 250.0         // absolute loudness floor to keep listening

        // Patience -> silence tail (in blocks) before auto-stop.
        fun patience(choice: String): Int = when (choice) {
            "quick" -> 8
            "patient" -> 25
            else -> 15  // balanced default
        }
    }

    enum class State { LISTENING, DONE_SPEECH, DONE_NOTHING }

    private var blocks = 0
    var heard = false
        private set
    private var quiet = 0          // consecutive quiet blocks since speech began
    private var run = 0            // consecutive loud blocks while waiting (ambient spike shield)
    private var floor = -1.0       // learned ambient floor (EMA), fast-down / slow-up

    fun feed(level: Double): State {
        blocks++
        // Still in the ignore window: block counting only, so nothing here can open the gate.
        if (blocks <= ignoreBlocks) return if (blocks >= maxBlocks) {
            if (heard) State.DONE_SPEECH else State.DONE_NOTHING
        } else State.LISTENING

        // The first counted block seeds the floor, so a loud first block raises both gates.
        if (floor < 0) floor = level
        val start = maxOf(MIN_START, floor * 3.0)
        val keep = maxOf(MIN_KEEP, floor * 1.8)

        if (!heard) {
            // Short run of loud blocks = real speech (rejects one-off ambient spikes). The floor
            // only learns from blocks below the start gate, so speech can't raise the gate on itself.
            if (level > start) { run++; if (run >= START_RUN) heard = true } else run = 0
            if (level <= start) learn(level)
        } else {
            if (level > keep) {
                quiet = 0
            } else {
                quiet++
                learn(level)
            }
            // With patienceBlocks 15, fifteen consecutive blocks at or below keep end the
            // utterance; any louder block restarts the count.
            if (quiet >= patienceBlocks) return State.DONE_SPEECH   // quiet long enough — done
        }

        // The timeout counts only blocks after the ignore window, and it waits out a pending loud
        // run, which might still become speech on the next block.
        if (!heard && run == 0 && blocks - ignoreBlocks >= startTimeoutBlocks) return State.DONE_NOTHING
        if (blocks >= maxBlocks) return if (heard) State.DONE_SPEECH else State.DONE_NOTHING
        return State.LISTENING
    }

    /** EMA that adapts DOWN fast to a quieter ambient but UP slowly, so speech can hardly drag
     *  its own floor — and the start gate — upward mid-utterance. */
    private fun learn(level: Double) {
        // From floor 100, a level of 50 gives 60 + 20 = 80, but a level of 400 gives 97 + 12 =
        // 109.
        floor = if (level < floor) floor * 0.6 + level * 0.4 else floor * 0.97 + level * 0.03
    }
}
