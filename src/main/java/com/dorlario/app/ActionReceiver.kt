package com.dorlario.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Runs when the user taps an action on a notification.
 *
 * For stop and snooze the sound is stopped first, before anything is sent over the link.
 */
class ActionReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val jobId = intent.getStringExtra("jobId")
        when (intent.action) {
            STOP_RING -> {
                Ringer.stop(context)
                jobId?.let { LinkService.send(context, Envelope.timerControl(it, "stop")) }
            }
            SNOOZE -> {
                Ringer.stop(context)
                LinkService.send(context, Envelope.timerControl(jobId, "snooze"))
            }
            TIMER -> {
                // Clear the countdown notification, then ask for the timer to be cancelled by its label.
                Notify.cancel(context, Notify.countdownId(jobId.orEmpty()))
                val label = intent.getStringExtra("label").orEmpty()
                val asking = if (label.isBlank()) "Cancel the timer" else "Cancel the $label timer"
                LinkService.send(context, Envelope.text(asking))
            }
            HERE -> {
                // Clear this notification and report presence for its destination.
                val destination = intent.getStringExtra("destination") ?: return
                Notify.cancel(context, destination.hashCode())
                LinkService.send(context, Envelope.presenceHere(destination))
            }
            UPDATE -> Updater.installAsync(context)
        }
    }

    companion object {
        const val SNOOZE = "com.dorlario.app.SNOOZE"
        const val STOP_RING = "com.dorlario.app.STOP_RING"
        const val TIMER = "com.dorlario.app.TIMER"
        const val UPDATE = "com.dorlario.app.UPDATE"
        const val HERE = "com.dorlario.app.HERE"
    }
}
