/*
 * Draws a HudScene on a View and drives its own frame loop while attached. A self-reposting
 * Runnable invalidates every 16 ms, or every 33 ms when the scene is Idle and not pinging. Each
 * onDraw measures the elapsed time, copies the shared Face state and pulse counters into the
 * scene, advances it, and paints every primitive it builds. Scene coordinates are scaled by a
 * radius of 0.86 of half the shorter side and offset to the view's centre.
 */
package com.dorlario.app

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.view.View
import kotlin.math.max
import kotlin.math.min

/**
 * Custom-drawn HUD face with Android's Canvas: ticks, arcs, bloom-style glow
 * via setShadowLayer, and the state machine living in [HudScene]. Animation
 * is self-driven via postDelayed, polling [Face] on every frame.
 */
class HudView(context: Context) : View(context) {

    /**
     * Owned by this view; its state advances only inside onDraw.
     */
    private val scene = HudScene()

    /**
     * Both paints are reused for every primitive, and each draw overwrites their colour, width,
     * shader or shadow before use.
     */
    private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.BUTT
    }
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
    }
    private val oval = RectF()

    /**
     * last is the nanoTime of the previous draw, and running gates the frame loop.
     */
    private var last = 0L
    private var running = false

    // Track pulses this view has already been told about, so a ping lands
    // exactly once no matter how many frames we consume the event across.
    private var pings = Face.pings
    /**
     * Both counters start from the current counts, so pulses that happened before this view was
     * created never fire here.
     */
    private var fades = Face.fades

    private val frame = object : Runnable {
        override fun run() {
            // Stops reposting once detached, even if a callback was already queued.
            if (!running) return
            invalidate()
            // Idle is slow ambience; animation states want a smooth 60fps.
            val fast = scene.state != FaceState.Idle || scene.pinging
            postDelayed(this, if (fast) 16L else 33L)
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Resetting last keeps the first dt from spanning the time since construction or since the
        // last detach.
        running = true
        last = System.nanoTime()
        post(frame)
    }

    override fun onDetachedFromWindow() {
        // removeCallbacks drops the queued frame, and the running flag covers a run already in
        // progress.
        running = false
        removeCallbacks(frame)
        super.onDetachedFromWindow()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val w = MeasureSpec.getSize(widthMeasureSpec)
        val h = MeasureSpec.getSize(heightMeasureSpec)
        // Square on the smaller side, except where a dimension is pinned exactly.
        val side = when {
            // For example, width EXACTLY 1080 with height AT_MOST 1920 gives side 1080 and a 1080
            // × 1080 view. An EXACTLY dimension is always kept as given, even if the view ends up
            // non-square.
            MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED -> w
            MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED -> h
            else -> min(w, h)
        }
        setMeasuredDimension(
            if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY) w else side,
            if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) h else side,
        )
    }

    override fun onDraw(canvas: Canvas) {
        val now = System.nanoTime()
        // Elapsed seconds since the last draw; HudScene.update clamps this value to 0..0.25.
        val dt = (now - last) / 1_000_000_000.0
        last = now

        // Any change in the counter fires a single ping, even when several pulses arrived between
        // frames.
        if (Face.pings != pings) {
            pings = Face.pings
            scene.ping()
        }
        if (Face.fades != fades) {
            fades = Face.fades
            scene.fade()
        }
        // State is assigned before setLevel, so the level Face reports replaces the zero the
        // setter applies for Idle and Thinking.
        scene.state = Face.state
        scene.setLevel(Face.level)
        scene.update(dt)

        // For example, a 1000 × 800 view gives a radius of 344 px, the pixel length of scene
        // radius 1.
        val radius = min(width, height) / 2f * 0.86f
        // The scene has already advanced this frame even when there is no room to draw.
        if (radius <= 0f) return
        val cx = width / 2f
        val cy = height / 2f

        // Glow radius scales with the face size.
        val refR = radius * 0.05f

        for (p in scene.build()) {
            // Near-invisible primitives are skipped; for example, opacity 0.85 becomes alpha 216.
            if (p.opacity <= 0.01) continue
            val a = (p.opacity * 255).toInt().coerceIn(0, 255)
            val argb = Color.argb(a, p.color.r, p.color.g, p.color.b)
            when (p.shape) {
                HudShape.Arc -> {
                    stroke.color = argb
                    // Thickness is a fraction of the radius, with a floor of 1 px.
                    stroke.strokeWidth = max(1f, (p.thickness * radius).toFloat())
                    stroke.setShadowLayer(refR, 0f, 0f, argb)
                    val rr = (p.r * radius).toFloat()
                    oval.set(cx - rr, cy - rr, cx + rr, cy + rr)
                    // Canvas measures arc angles from 3 o'clock and the scene from 12, hence the
                    // −90; both run clockwise on screen.
                    canvas.drawArc(oval, (p.start - 90).toFloat(), p.sweep.toFloat(), false, stroke)
                }
                HudShape.Line -> {
                    stroke.color = argb
                    stroke.strokeWidth = max(1f, (p.thickness * radius).toFloat())
                    stroke.setShadowLayer(refR, 0f, 0f, argb)
                    canvas.drawLine(
                        cx + (p.x1 * radius).toFloat(), cy + (p.y1 * radius).toFloat(),
                        cx + (p.x2 * radius).toFloat(), cy + (p.y2 * radius).toFloat(),
                        stroke,
                    )
                }
                HudShape.Disc -> {
                    val rr = (p.r * radius).toFloat()
                    // A new gradient is built for each disc every frame from the current radius,
                    // alpha and colour. Non-hot discs start from the colour halfway to white, for
                    // example (46, 200, 240) → (150, 227, 247), with the centre shifted up and
                    // left.
                    fill.setShader(
                        if (p.hot) {
                            RadialGradient(
                                cx, cy, rr,
                                Color.argb(a, 255, 255, 255),
                                Color.argb(0, p.color.r, p.color.g, p.color.b),
                                Shader.TileMode.CLAMP,
                            )
                        } else {
                            // Lit from the upper left.
                            RadialGradient(
                                cx - rr * 0.2f, cy - rr * 0.3f, rr * 1.2f,
                                Color.argb(a, (p.color.r + 255) / 2, (p.color.g + 255) / 2, (p.color.b + 255) / 2),
                                argb,
                                Shader.TileMode.CLAMP,
                            )
                        },
                    )
                    // The disc glow blurs 1.5 times as far as the stroke glow, at the same alpha.
                    fill.setShadowLayer(refR * 1.5f, 0f, 0f, Color.argb(a, p.color.r, p.color.g, p.color.b))
                    canvas.drawCircle(cx, cy, rr, fill)
                }
            }
        }
    }
}
