/*
 * Holds the animation state of a circular HUD face and turns it into a list of drawing primitives
 * every frame. update(dt) advances a clock and ages the ping, fade and countdown timers. It also
 * eases the audio level, the colour and two visibility factors toward the current state's targets,
 * and turns five ring angles at that state's speeds. build() then reads those fields and emits
 * arcs, lines and discs, back to front, in a unit-radius space centred on the origin. ping(),
 * fade() and countdown() only start timers, and build() draws each effect while its timer is live;
 * HudView calls update before build each frame.
 */
package com.dorlario.app

import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Procedural engine that animates the face: sweeping arcs, a 72-step tick
 * ring, an audio ring, plus state-driven colour and motion.
 */
class HudScene {
    companion object {
        /**
         * The 72 ticks are 5° apart, and every 6th one (every 30°) is drawn major, giving 12 major
         * ticks.
         */
        const val TICKS = 72
        const val BARS = 48
        const val DASHES = 48
        /**
         * Lengths in seconds of the ping and fade effects; pinging and fading compare the matching
         * ages against these.
         */
        const val PING_SECONDS = 0.6
        const val FADE_SECONDS = 0.45

        /** HUD palette per face state. */
        fun colorFor(s: FaceState): HudRgb = when (s) {
            FaceState.Idle -> HudRgb(46, 200, 240)       // powered cyan
            FaceState.Listening, FaceState.Hearing -> HudRgb(61, 240, 154) // active mint
            FaceState.Speaking -> HudRgb(92, 225, 255)   // voice cyan
            FaceState.Thinking -> HudRgb(255, 184, 48)   // amber processing
            FaceState.Error -> HudRgb(255, 77, 77)
        }

        /** Per-state motion: tickS, segS, dashS, sweepS, innerS (deg/sec). */
        fun speedsFor(s: FaceState): DoubleArray = when (s) {
            FaceState.Idle -> doubleArrayOf(8.0, -20.0, 26.0, 75.0, 12.0)
            FaceState.Listening, FaceState.Hearing -> doubleArrayOf(8.0, -20.0, 30.0, 90.0, 12.0)
            FaceState.Speaking -> doubleArrayOf(10.0, -28.0, 36.0, 120.0, 16.0)
            FaceState.Thinking -> doubleArrayOf(24.0, -70.0, 55.0, 220.0, 40.0)
            FaceState.Error -> doubleArrayOf(0.0, 0.0, 0.0, 0.0, 0.0)
        }

        // Irregular arcs for the dashboard ring (degrees): on, off, alternating.
        private val SEGMENTS = doubleArrayOf(42.0, 9.0, 66.0, 12.0, 24.0, 7.0, 88.0, 11.0, 52.0, 49.0)

        /**
         * Maps any angle into [0, 360). For example, -30 becomes (-30 + 360) % 360 = 330, and 370
         * becomes 10; the +360 is there because Kotlin's % keeps the sign of the dividend.
         */
        private fun wrap(a: Double): Double {
            return (a % 360.0 + 360.0) % 360.0
        }
    }

    /**
     * Entering Idle or Thinking zeroes the level target so the audio ring drains; a later setLevel
     * call sets the target again.
     */
    var state: FaceState = FaceState.Idle
        set(value) {
            field = value
            if (value == FaceState.Idle || value == FaceState.Thinking) target = 0.0
        }

    /**
     * level is the displayed audio level, easing toward target; setLevel keeps target in 0..1.
     */
    private var level = 0.0
    private var target = 0.0

    /**
     * Angles are in degrees and kept in [0, 360) by wrap, with 0 at the top, increasing clockwise
     * on screen.
     */
    private var time = 0.0
    private var tickAngle = 0.0
    private var segAngle = 0.0
    private var dashAngle = 0.0
    private var sweepAngle = 0.0
    private var innerAngle = 0.0

    /**
     * Channels are held as doubles so the per-frame easing can move them by fractions; getColor
     * rounds them back to ints.
     */
    private var cr = colorFor(FaceState.Idle).r.toDouble()
    private var cg = colorFor(FaceState.Idle).g.toDouble()
    private var cb = colorFor(FaceState.Idle).b.toDouble()

    /**
     * Visibility factors for the comet sweep and the equaliser bars, eased toward per-state
     * targets in update.
     */
    private var sweepShow = 0.0
    private var barsShow = 0.0

    /**
     * MAX_VALUE marks a timer as not running; ping and fade start their timer by setting it to 0.
     */
    private var pingAge = Double.MAX_VALUE
    private var fadeAge = Double.MAX_VALUE
    private var countdownLeft = 0.0
    /**
     * Total starts at 1 and countdown keeps it at least 0.01, so the division in build always has
     * a positive divisor.
     */
    private var countdownTotal = 1.0

    fun getTime(): Double = time

    fun getLevel(): Double = level

    fun getColor(): HudRgb = HudRgb(cr.roundToInt(), cg.roundToInt(), cb.roundToInt())

    fun setLevel(value: Double) {
        target = value.coerceIn(0.0, 1.0)
    }

    /**
     * A ping cancels any fade and any countdown, whereas a fade cancels only a ping and leaves a
     * countdown running.
     */
    fun ping() { pingAge = 0.0; fadeAge = Double.MAX_VALUE; countdownLeft = 0.0 }
    fun fade() { fadeAge = 0.0; pingAge = Double.MAX_VALUE }
    /**
     * countdown(0) still runs, for 0.01 s.
     */
    fun countdown(seconds: Double) { countdownTotal = max(0.01, seconds); countdownLeft = countdownTotal }
    fun stopCountdown() { countdownLeft = 0.0 }

    val pinging: Boolean get() = pingAge < PING_SECONDS
    val fading: Boolean get() = fadeAge < FADE_SECONDS
    val countingDown: Boolean get() = countdownLeft > 0

    /** Advance the simulation by dt seconds. */
    fun update(dtIn: Double) {
        // Clamping dt to 0.25 s stops a long stall from jumping the animation forward, and a
        // negative dt becomes 0.
        val dt = dtIn.coerceIn(0.0, 0.25)
        time += dt

        if (pingAge < Double.MAX_VALUE) pingAge += dt
        if (fadeAge < Double.MAX_VALUE) fadeAge += dt
        if (countdownLeft > 0) countdownLeft = max(0.0, countdownLeft - dt)

        // Audio ring dashes out fast, lets go slowly.
        level += (target - level) * min(1.0, dt * if (target > level) 18.0 else 4.5)

        // Colour eases at rate 8: at dt = 0.016, k = 0.128 of the remaining gap per frame. The
        // level above uses rate 18 when rising and 4.5 when falling, closing 0.288 or 0.072 of its
        // gap at that dt; min(1, …) prevents overshoot.
        val c = colorFor(state)
        val k = min(1.0, dt * 8.0)
        cr += (c.r - cr) * k
        cg += (c.g - cg) * k
        cb += (c.b - cb) * k

        // Index order is tick, segment, dash, sweep, inner, matching speedsFor; in Error every
        // speed is 0, so the rings stand still.
        val s = speedsFor(state)
        tickAngle = wrap(tickAngle + s[0] * dt)
        segAngle = wrap(segAngle + s[1] * dt)
        dashAngle = wrap(dashAngle + s[2] * dt)
        sweepAngle = wrap(sweepAngle + s[3] * dt)
        innerAngle = wrap(innerAngle + s[4] * dt)

        // Targets for sweepShow and barsShow, both eased at rate 5. For example, after switching
        // to Thinking at dt 0.016, sweepShow closes 8% of its gap per frame.
        val wantSweep = when (state) {
            FaceState.Idle -> 0.5
            FaceState.Listening, FaceState.Hearing, FaceState.Speaking -> 0.55
            FaceState.Thinking -> 1.0
            FaceState.Error -> 0.0
        }
        val wantBars = if (state == FaceState.Listening || state == FaceState.Hearing
            || state == FaceState.Speaking) 1.0 else 0.2
        sweepShow += (wantSweep - sweepShow) * min(1.0, dt * 5.0)
        barsShow += (wantBars - barsShow) * min(1.0, dt * 5.0)
    }

    /** Build this frame's primitives, in the scene's internal coordinates. */
    fun build(): List<HudPrim> {
        // At most 205 primitives are added (all optional effects live), which fits within the
        // initial capacity of 320.
        val out = ArrayList<HudPrim>(320)
        val col = getColor()
        val white = HudRgb(255, 255, 255)

        // In Error, every opacity is scaled by a flicker between 0.55 and 1.0 that repeats every
        // π/9 ≈ 0.35 s.
        val flick = if (state == FaceState.Error) 0.55 + 0.45 * abs(sin(time * 9.0)) else 1.0

        // Outer 72-step tick ring, every 6th a major tick.
        val r = 0.99
        // All ticks end at radius 0.99; major ticks start at 0.90 and minor ones at 0.94.
        for (i in 0 until TICKS) {
            val a = tickAngle + 360.0 * i / TICKS
            val major = i % 6 == 0
            out.add(line(a, if (major) 0.90 else 0.94, r,
                if (major) 0.014 else 0.008, col, (if (major) 0.85 else 0.45) * flick))
        }
        out.add(arc(0.86, 0.0, 360.0, 0.006, col, 0.35 * flick))

        // Four fixed quadrant rules.
        for (i in 0 until 4) {
            // These rules are not rotated: they stay at 0, 90, 180 and 270 degrees whatever the
            // state.
            out.add(line(i * 90.0, 0.83, 0.89, 0.012, white, 0.7 * flick))
        }

        // Irregular dashboard arc segments (alternate on, off).
        var a = segAngle
        // SEGMENTS sums to 360, so the pattern closes exactly. The even-indexed entries 42, 66,
        // 24, 88 and 52 are drawn, lighting 272° of the ring.
        for (i in SEGMENTS.indices) {
            if (i % 2 == 0) out.add(arc(0.78, a, SEGMENTS[i], 0.05, col, 0.9 * flick))
            a += SEGMENTS[i]
        }

        // Faster inner dash ring.
        for (i in 0 until DASHES) {
            // 48 dashes, one every 7.5°, each 3° long.
            val d = dashAngle + 360.0 * i / DASHES
            out.add(arc(0.70, d, 3.0, 0.018, col, 0.55 * flick))
        }

        // Processing light-comet.
        if (sweepShow > 0.02) {
            val tail = 14
            for (i in 0 until tail) {
                val f = 1.0 - i.toDouble() / tail
                // Each of the 14 pieces is 6.5° wide but spaced 6° apart, so neighbours overlap by
                // 0.5° as they trail behind sweepAngle. Opacity falls with f²; for example, i = 7
                // gives f = 0.5 and a quarter of the head's opacity.
                out.add(arc(0.62, sweepAngle - (i + 1) * 6.0, 6.5, 0.07, col,
                    0.6 * f * f * sweepShow * flick))
            }
            out.add(line(sweepAngle, 0.55, 0.69, 0.012, white, 0.9 * sweepShow * flick))
        }

        // Equalizer ring, fullest while Listening / Speaking.
        for (i in 0 until BARS) {
            // wa stays in 0..1, because the product of the two sines times 0.5 lies within ±0.5.
            // With level 1 and barsShow 1, a bar runs from 0.47 up to at most 0.47 + 0.015 + 0.18
            // = 0.665.
            val wa = sin(i * 2.3 + time * 7.1) * 0.5 * sin(i * 0.7 - time * 4.3) + 0.5
            val h = level * (0.05 + wa * 0.13)
            out.add(line(i * 360.0 / BARS, 0.47, 0.47 + 0.015 + h * barsShow,
                0.016, col, (0.35 + 0.6 * barsShow) * flick))
        }

        // Tri-shifter: three rotating inner arcs.
        for (i in 0 until 3) {
            // Three 108° arcs 120° apart leave three 12° gaps, and the +6 offset centres those
            // gaps on innerAngle, +120 and +240.
            out.add(arc(0.40, innerAngle + 6 + i * 120.0, 108.0, 0.028, col, 0.95 * flick))
        }

        // Inner thin ring + reactive core.
        out.add(arc(0.35, 0.0, 360.0, 0.006, col, 0.5 * flick))
        // Only Idle breathes, swinging the core radius by ±5%.
        val breathe = if (state == FaceState.Idle) 0.05 * sin(time * 1.7) else 0.0
        val bump = if (pinging) 1 - pingAge / PING_SECONDS else 0.0
        // For example, at level 0.5 with no ping in a non-Idle state: 0.26 × 1.11 = 0.2886.
        val coreR = 0.26 * (1.0 + breathe + level * 0.22 + bump * 0.18)
        out.add(disc(coreR * 1.25, col, (0.18 + 0.35 * bump) * flick, false)) // outer glow
        out.add(disc(coreR, col, 0.85 * flick, false))

        // Transient ping burst.
        if (pinging) {
            // f runs from 1 to 0 over the ping, and e = 1 − f² grows fastest at the start, so the
            // white ring shoots out from 0.30 and settles at 0.92.
            val f = 1 - pingAge / PING_SECONDS
            val e = 1 - f * f
            out.add(arc(0.30 + 0.62 * e, 0.0, 360.0, 0.01 + 0.05 * f, white, 0.9 * f))
            out.add(arc(0.25 + 0.55 * e, 0.0, 360.0, 0.02, col, 0.7 * f))
        }

        // Countdown ring.
        if (countingDown) {
            // The sweep shrinks with the time left: 5 s left of 10 gives 180°, with the hand at
            // the bottom. Neither primitive is scaled by flick.
            val sweep = 360.0 * countdownLeft / countdownTotal
            out.add(arc(0.86, 0.0, sweep, 0.022, col, 0.85))
            out.add(line(sweep, 0.82, 0.90, 0.014, white, 0.9))
        }

        // Fade-out: a shrinking ring that dims away.
        if (fading) {
            // As f goes from 0 to 1, the ring's radius shrinks from 0.95 to 0.35 and its opacity
            // drops from 0.5 to 0.
            val f = fadeAge / FADE_SECONDS
            out.add(arc(0.95 - 0.6 * f, 0.0, 360.0, 0.02, col, 0.5 * (1 - f)))
        }

        // Added last so it is painted over everything else; hot selects HudView's
        // white-to-transparent gradient.
        out.add(disc(coreR * 0.38, white, 0.8 * flick, true)) // hot white center

        return out
    }

    // MARK: - primitive builders (internal scene coords, y-down)

    private fun polar(deg: Double, r: Double): DoubleArray {
        // 0° maps to (0, −r) at the top and 90° to (r, 0) at the right, so angles grow clockwise
        // with y pointing down.
        val rad = deg * Math.PI / 180.0
        return doubleArrayOf(sin(rad) * r, -r * cos(rad))
    }

    /**
     * Only start is wrapped, and sweep passes through as given. All three builders clamp opacity
     * to 0..1.
     */
    private fun arc(r: Double, start: Double, sweep: Double, th: Double, c: HudRgb, o: Double) =
        HudPrim(HudShape.Arc, r = r, start = wrap(start), sweep = sweep,
            x1 = 0.0, y1 = 0.0, x2 = 0.0, y2 = 0.0, thickness = th,
            color = c, opacity = o.coerceIn(0.0, 1.0))

    /**
     * Both endpoints lie on the same ray at angle deg, so the line runs radially from r0 out to
     * r1.
     */
    private fun line(deg: Double, r0: Double, r1: Double, th: Double, c: HudRgb, o: Double): HudPrim {
        val a = polar(deg, r0)
        val b = polar(deg, r1)
        return HudPrim(HudShape.Line, r = 0.0, start = 0.0, sweep = 0.0,
            x1 = a[0], y1 = a[1], x2 = b[0], y2 = b[1],
            thickness = th, color = c, opacity = o.coerceIn(0.0, 1.0))
    }

    private fun disc(r: Double, c: HudRgb, o: Double, hot: Boolean) =
        HudPrim(HudShape.Disc, r = r, start = 0.0, sweep = 360.0,
            x1 = 0.0, y1 = 0.0, x2 = 0.0, y2 = 0.0, thickness = 0.0,
            color = c, opacity = o.coerceIn(0.0, 1.0), hot = hot)
}
