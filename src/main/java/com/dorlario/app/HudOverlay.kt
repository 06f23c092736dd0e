/*
 * Manages a single floating bubble window drawn over other apps while a conversation is live. show
 * adds a HudView orb and a caption to the WindowManager once and starts the watch runnable;
 * calling it again while the window exists only restarts that runnable. On the main looper every
 * 250 ms, the runnable updates the caption from Face and calls hide once Presence is quiet. hide
 * stops the loop, clears root and caption, and removes the view. A non-null root marks the window
 * as present, and a null caption ends the runnable at its next tick.
 */
package com.dorlario.app

import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView

/**
 * The always-on-top HUD bubble, drawn only when overlay permission is granted. Shown while a
 * conversation is live (Presence not quiet). Tapping it opens the app. The caption shows the
 * latest reply, or what was heard.
 */
object HudOverlay {
    private val main = Handler(Looper.getMainLooper())
    /**
     * Non-null while the overlay window is treated as added; show checks it and hide clears it.
     */
    private var root: View? = null
    private var caption: TextView? = null

    fun show(ctx: Context) {
        if (root != null) {
            // Already drawn — just make sure the live loop is running.
            main.removeCallbacks(watch)
            main.post(watch)
            return
        }
        // Without overlay permission show does nothing and no loop starts.
        if (!Settings.canDrawOverlays(ctx)) return

        val wm = ctx.getSystemService(WindowManager::class.java)
        // The orb is a 150 dp square, converted to pixels for the current density.
        val orbSizePx = Ui.dp(ctx, 150)

        val orb = HudView(ctx)

        val caption =
            TextView(ctx).apply {
                setTextColor(Ui.TEXT)
                textSize = 14f
                maxLines = 4
                ellipsize = TextUtils.TruncateAt.END
                background = Ui.rounded(0xCC06121C.toInt(), ctx, radiusDp = 6)
                setPadding(Ui.dp(ctx, 10), Ui.dp(ctx, 6), Ui.dp(ctx, 10), Ui.dp(ctx, 6))
                // The caption starts hidden; watch makes it visible once there is text.
                visibility = View.GONE
            }
        this.caption = caption

        val column =
            LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER_HORIZONTAL
                addView(orb, LinearLayout.LayoutParams(orbSizePx, orbSizePx))
                // Tapping the bubble opens the app.
                setOnClickListener {
                    ctx.startActivity(Intent(ctx, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    // The bubble is removed after launching the app, so it does not stay over it.
                    hide()
                }
                addView(caption, LinearLayout.LayoutParams(Ui.dp(ctx, 260), LinearLayout.LayoutParams.WRAP_CONTENT))
            }
        root = column

        // Not focusable: apps behind keep their input.
        val lp =
            WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                PixelFormat.TRANSLUCENT,
            )
        // Anchored to the top-right corner and offset inward by 8 dp horizontally and 64 dp
        // vertically.
        lp.gravity = Gravity.TOP or Gravity.END
        lp.x = Ui.dp(ctx, 8)
        lp.y = Ui.dp(ctx, 64)

        // If adding the window fails, state is reset so the next show tries again, and the return
        // skips starting the loop.
        runCatching { wm.addView(column, lp) }.onFailure { root = null; this.caption = null; return }
        main.post(watch)
    }

    fun hide() {
        main.removeCallbacks(watch)
        root?.let { v ->
            root = null
            caption = null
            runCatching { v.context.getSystemService(WindowManager::class.java).removeView(v) }
        }
    }

    // Refreshes the caption and hides the bubble once Presence goes quiet.
    private val watch: Runnable =
        object : Runnable {
            override fun run() {
                // Once hide has run, caption is null and the loop ends without reposting.
                val view = caption ?: return
                // Show the reply, or echo what was heard when there's no reply yet.
                val reply = Face.reply
                val text =
                    when {
                        reply.isNotEmpty() -> reply
                        // Example: reply "" and heard "lights on" give "You: lights on".
                        Face.heard.isNotEmpty() -> "You: ${Face.heard}"
                        else -> ""
                    }
                view.text = text
                // The caption is hidden when both reply and heard are empty.
                view.visibility = if (text.isEmpty()) View.GONE else View.VISIBLE
                // Quiet ends the loop through hide; otherwise the next refresh runs in 250 ms.
                if (Presence.quiet()) hide() else main.postDelayed(this, 250)
            }
        }
}
