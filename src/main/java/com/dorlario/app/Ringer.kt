/*
 * Rings the phone on the alarm stream (find my phone, or a timer's end) with the RING
 * notification and its Stop and Snooze actions, until stop.
 */
package com.dorlario.app

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.media.AudioFormat
import android.media.AudioTrack
import kotlin.math.PI
import kotlin.math.sin

object Ringer {
    @Volatile var ringing = false
        private set
    @Volatile private var worker: Thread? = null

    fun start(context: Context, text: String, jobId: String?) {
        val app = context.applicationContext
        val extras = mapOf("jobId" to jobId)
        val n = Notification.Builder(app, Notify.RING)
            .setSmallIcon(R.drawable.ic_stat)
            .setContentTitle("DORLARIO")
            .setContentText(text)
            .setCategory(Notification.CATEGORY_ALARM)
            .setOngoing(true)
            .setContentIntent(Notify.openApp(app, Notify.ID_RING))
            .addAction(Notification.Action.Builder(null, "Stop",
                Notify.action(app, 21, ActionReceiver.STOP_RING, extras)).build())
            .addAction(Notification.Action.Builder(null, "Snooze",
                Notify.action(app, 22, ActionReceiver.SNOOZE, extras)).build())
            .build()
        app.getSystemService(NotificationManager::class.java)?.notify(Notify.ID_RING, n)
        synchronized(this) {
            if (ringing) return
            ringing = true
            worker = Thread({ ring() }, "ringer").also { it.start() }
        }
    }

    fun stop(context: Context) {
        synchronized(this) {
            ringing = false
            worker?.interrupt()
            worker = null
        }
        Notify.cancel(context, Notify.ID_RING)
    }

    /** Half a second of beeping, half a second of quiet, over and over. */
    private fun ring() {
        val rate = 16000
        val beep = ByteArray(rate * 2)
        for (i in 0 until rate / 2) {
            val s = (sin(2 * PI * 880 * i / rate) * 12000).toInt()
            beep[2 * i] = s.toByte()
            beep[2 * i + 1] = (s shr 8).toByte()
        }
        val track = AudioTrack.Builder()
            .setAudioAttributes(Notify.alarmAttributes)
            .setAudioFormat(AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .setSampleRate(rate).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
            .setBufferSizeInBytes(rate * 2)
            .setTransferMode(AudioTrack.MODE_STREAM)
            .build()
        try {
            track.play()
            while (ringing && !Thread.currentThread().isInterrupted) {
                if (track.write(beep, 0, beep.size) <= 0) Thread.sleep(1000)
            }
        } catch (_: InterruptedException) {
        } finally {
            runCatching { track.stop() }
            track.release()
        }
    }
}
