/*
 * Decides frame by frame whether microphone audio is passed on, using a level bar set by a learned
 * noise floor. While shut, push keeps a short copy history and returns it whole when a frame beats
 * the bar. While open, it returns each frame and counts quiet frames, closing after enough in a
 * row. Quiet frames update the floor, and justClosed reports a close once.
 */
package com.dorlario.app

import kotlin.collections.ArrayDeque

/**
 * The microphone gate: send only while DORLARIO hears something.
 *
 *  - **Pre-roll.** Recent frames are kept while the gate is shut and flushed
 *    as soon as it opens, so the start of a sound is not lost.
 *  - **Hangover.** A gap between words does not close the gate; only sustained
 *    quiet does. Otherwise every pause would cut the start of the next word.
 *  - **Noise floor.** The opening level follows the room's quiet level, never
 *    dropping below a fixed minimum.
 */
class SoundGate(
    private val preroll: Int = 12,     // frames kept from before the sound
    private val hang: Int = 25,        // quiet frames before closing
    private val minLevel: Double = 250.0,
) {
    /**
     * Copies are kept so later changes to the caller's array leave the pre-roll unchanged.
     */
    private val kept = ArrayDeque<ShortArray>()
    private var quiet = 0
    /**
     * Negative until the first push, which seeds it with that frame's level.
     */
    private var floor = -1.0

    /** True once if the gate just closed; reading it clears it. */
    var justClosed = false
        private set
        get() = field.also { field = false }

    var open = false
        private set

    /**
     * Floor 80 gives max(250, 200) = 250; floor 200 gives 500.
     */
    private val bar: Double get() = maxOf(minLevel, floor * 2.5)

    /**
     * Feed one frame. Returns the frames that should actually be sent: nothing
     * while shut, the kept frames when the gate opens, and the frame itself while
     * open (including the one on which it closes).
     */
    fun push(frame: ShortArray, level: Double): List<ShortArray> {
        if (floor < 0) floor = level

        if (!open) {
            kept.addLast(frame.copyOf())
            // With preroll 12, the 13th shut frame pushes out the oldest.
            if (kept.size > preroll) kept.removeFirst()
            // The opening frame was already added, so it is the last one returned.
            if (level > bar) {
                open = true
                quiet = 0
                val out = kept.toList()
                kept.clear()
                return out
            }
            learn(level)
            return emptyList()
        }

        // The gate is open: send until the hangover runs out.
        if (level > bar) quiet = 0 else { quiet++; learn(level) }
        // With hang 25, the 25th quiet frame in a row closes the gate and is still returned.
        if (quiet >= hang) {
            open = false
            justClosed = true
            quiet = 0
        }
        return listOf(frame)
    }

    /**
     * The learned floor and an unread justClosed are left as they are.
     */
    fun reset() {
        kept.clear()
        open = false
        quiet = 0
    }

    /** Track the room's level between sounds, so the bar follows the room. */
    private fun learn(level: Double) {
        // Quieter levels pull the floor down fast, louder ones raise it slowly: floor 100 with
        // level 50 gives 80, with level 300 gives 104.
        floor = if (level < floor) floor * 0.6 + level * 0.4 else floor * 0.98 + level * 0.02
    }
}
