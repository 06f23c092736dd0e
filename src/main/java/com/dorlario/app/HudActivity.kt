/*
 * Shows what was heard and the reply in a full-screen view that can appear over the lock screen
 * and turn the screen on. While the activity is resumed, a main-thread runnable polls Face every
 * 250 ms and copies heard and reply into two labels. It finishes the activity once Presence
 * reports quiet and more than 4 seconds have passed since the last resume. onResume resets that
 * timestamp and starts the poll, and onPause removes it, so polling runs only in the foreground.
 */
package com.dorlario.app

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView

/**
 * A full-screen HUD that can show over the lock screen and turn the screen on. It follows
 * Presence: once things go quiet it closes itself. Tapping anywhere closes it too.
 */
class HudActivity : Activity() {
    private val main = Handler(Looper.getMainLooper())
    private lateinit var heard: TextView
    private lateinit var reply: TextView
    /**
     * Time of the last resume in ms, so the 4 second guard counts from when the HUD became visible
     * again, not from creation.
     */
    private var shownAt = 0L

    private val watch =
        object : Runnable {
            override fun run() {
                // Heard text is wrapped in curly quotes, while an empty string stays empty so no
                // bare quote marks show.
                heard.text = Face.heard.let { if (it.isEmpty()) "" else "“$it”" }
                reply.text = Face.reply
                // Close once Presence is quiet. Guarded so it can't close the instant it opens.
                if (Presence.quiet() && System.currentTimeMillis() - shownAt > 4_000) {
                    finish()
                    // Returns without reposting, so the loop ends here.
                    return
                }
                main.postDelayed(this, 250)
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setShowWhenLocked(true)
        setTurnScreenOn(true)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        val box =
            Ui.column(this, 24).apply {
                gravity = Gravity.CENTER
                setOnClickListener { finish() } // tap anywhere closes
            }
        // Width MATCH_PARENT, height 0 and weight 1 let the HudView take all vertical space left
        // above the two labels.
        box.addView(HudView(this), LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        heard = Ui.label(this, "", muted = true, size = 16f).also { it.gravity = Gravity.CENTER }
        reply = Ui.label(this, "", size = 20f).also { it.gravity = Gravity.CENTER }
        box.addView(heard, Ui.spaced(this, top = 12))
        box.addView(reply, Ui.spaced(this, top = 4))
        setContentView(box)
        Ui.fitSystemBars(this)
    }

    override fun onResume() {
        super.onResume()
        shownAt = System.currentTimeMillis()
        main.post(watch)
    }

    override fun onPause() {
        // Removed before super so no tick runs on a paused activity.
        main.removeCallbacks(watch)
        super.onPause()
    }
}
