package com.dorlario.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.net.Uri

/** Notification channels and builders. */
object Notify {
    const val LINK = "link"            // connection status
    const val ALERTS = "alerts"        // timers and reminders
    const val RING = "ring"            // find my phone, and timers that ring
    const val COUNTDOWN = "countdown"  // live timer countdowns
    const val UPDATES = "updates"
    const val ASSISTANT = "assistant"

    const val ID_LINK = 1
    const val ID_RING = 2
    const val ID_UPDATE = 3
    const val ID_WAKE = 4
    const val ID_ASSISTANT = 5
    const val ID_OPEN_APP = 6

    fun channels(context: Context) {
        val nm = context.getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(
            NotificationChannel(LINK, "Connection", NotificationManager.IMPORTANCE_MIN).apply {
                description = "Shown while DORLARIO keeps its connection open."
                setShowBadge(false)
            },
        )
        nm.createNotificationChannel(
            NotificationChannel(ALERTS, "Timers and reminders", NotificationManager.IMPORTANCE_HIGH).apply {
                description = "What DORLARIO tells you without being asked."
            },
        )
        nm.createNotificationChannel(
            NotificationChannel(RING, "Ringing", NotificationManager.IMPORTANCE_HIGH).apply {
                description = "Find my phone, and timers that ring."
                setSound(null, null)
                setBypassDnd(true)
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            },
        )
        nm.createNotificationChannel(
            NotificationChannel(COUNTDOWN, "Timer countdowns", NotificationManager.IMPORTANCE_LOW).apply {
                setShowBadge(false)
            },
        )
        nm.createNotificationChannel(
            NotificationChannel(UPDATES, "App updates", NotificationManager.IMPORTANCE_DEFAULT),
        )
        nm.createNotificationChannel(
            NotificationChannel(ASSISTANT, "Hey Dorlario", NotificationManager.IMPORTANCE_HIGH).apply {
                setSound(null, null)
            },
        )
    }

    /** Alarm-stream audio attributes. */
    val alarmAttributes: AudioAttributes = AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_ALARM)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
        .build()

    /** Tap target: open the app. */
    fun openApp(context: Context, code: Int = 0): PendingIntent = PendingIntent.getActivity(
        context,
        code,
        Intent(context, MainActivity::class.java).addFlags(
            Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK,
        ),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )

    /** Action button that fires ActionReceiver. Null extra values are skipped. */
    fun action(
        context: Context,
        code: Int,
        action: String,
        extras: Map<String, String?> = emptyMap(),
    ): PendingIntent {
        val intent = Intent(context, ActionReceiver::class.java).setAction(action)
        for ((k, v) in extras) if (v != null) intent.putExtra(k, v)
        return PendingIntent.getBroadcast(
            context, code, intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    }

    /** Ongoing connection-status notification. */
    fun link(context: Context, status: String): Notification =
        Notification.Builder(context, LINK)
            .setSmallIcon(R.drawable.ic_stat)
            .setContentTitle("DORLARIO")
            .setContentText(status)
            .setOngoing(true)
            .setContentIntent(openApp(context))
            .build()

    /** A timer or reminder alert. */
    fun alert(
        context: Context,
        id: Int,
        title: String,
        text: String,
        actions: List<Notification.Action> = emptyList(),
    ) {
        val b = Notification.Builder(context, ALERTS)
            .setSmallIcon(R.drawable.ic_stat)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(Notification.BigTextStyle().bigText(text))
            .setAutoCancel(true)
            .setCategory(Notification.CATEGORY_REMINDER)
            .setContentIntent(openApp(context, id))
        for (a in actions) b.addAction(a)
        context.getSystemService(NotificationManager::class.java).notify(id, b.build())
    }

    /** Live countdown with a Cancel action. */
    fun countdown(context: Context, jobId: String, label: String, endsAtMillis: Long) {
        val n = Notification.Builder(context, COUNTDOWN)
            .setSmallIcon(R.drawable.ic_stat)
            .setContentTitle(label.ifEmpty { "Timer" })
            .setUsesChronometer(true)
            .setChronometerCountDown(true)
            .setWhen(endsAtMillis)
            .setShowWhen(true)
            .setOngoing(true)
            .setContentIntent(openApp(context))
            .addAction(
                Notification.Action.Builder(
                    null, "Cancel",
                    action(context, jobId.hashCode(), ActionReceiver.TIMER,
                        mapOf("jobId" to jobId, "label" to label)),
                ).build(),
            )
            .build()
        context.getSystemService(NotificationManager::class.java)
            .notify(countdownId(jobId), n)
    }

    /** Separate id space so a jobId can never collide with the fixed notification ids above. */
    fun countdownId(jobId: String): Int = 1000 + (jobId.hashCode() and 0xFFFF)

    fun cancel(context: Context, id: Int) {
        context.getSystemService(NotificationManager::class.java).cancel(id)
    }

    /** Parses a URI string; null when absent or unparsable. */
    fun uri(s: String?): Uri? = s?.let { runCatching { Uri.parse(it) }.getOrNull() }
}
