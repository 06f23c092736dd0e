/*
 * Brings the face up when the assistant wakes: over other apps when the overlay is allowed,
 * otherwise as a full-screen notification that opens HudActivity. quiet says that nothing has
 * happened for a few seconds.
 */
package com.dorlario.app

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.provider.Settings

object Presence {
    private val main = Handler(Looper.getMainLooper())
    private const val GRACE = 3_000L

    fun show(context: Context) {
        val app = context.applicationContext
        main.post {
            if (Settings.canDrawOverlays(app)) HudOverlay.show(app)
            else {
                val hud = PendingIntent.getActivity(app, 5,
                    Intent(app, HudActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
                val n = Notification.Builder(app, Notify.ASSISTANT)
                    .setSmallIcon(R.drawable.ic_stat)
                    .setContentTitle("DORLARIO")
                    .setContentText("Listening…")
                    .setCategory(Notification.CATEGORY_CALL)
                    .setFullScreenIntent(hud, true)
                    .setContentIntent(hud)
                    .setAutoCancel(true)
                    .setTimeoutAfter(60_000)
                    .build()
                app.getSystemService(NotificationManager::class.java)?.notify(Notify.ID_ASSISTANT, n)
            }
        }
    }

    /** Nothing listening, thinking or playing, and no sign of life for a few seconds. */
    fun quiet(): Boolean = !Face.active && System.currentTimeMillis() - Face.lastActive > GRACE
}
