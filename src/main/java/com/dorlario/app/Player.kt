/*
 * Plays queued WAV clips (16-bit PCM) one after another on an AudioTrack from a worker thread.
 * While a clip plays, Face shows playback and follows the clip's loudness envelope; when the
 * queue runs dry, onIdle runs on the main thread.
 */
package com.dorlario.app

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.os.Handler
import android.os.Looper
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.LinkedBlockingQueue

class Player(private val context: Context) {
    private val main = Handler(Looper.getMainLooper())
    private val queue = LinkedBlockingQueue<ByteArray>()
    @Volatile private var worker: Thread? = null
    @Volatile private var track: AudioTrack? = null

    /** Runs on the main thread each time the last queued clip has ended. */
    var onIdle: (() -> Unit)? = null

    fun enqueue(wav: ByteArray) {
        queue.put(wav)
        synchronized(this) {
            if (worker == null) worker = Thread({ drain() }, "player").also { it.start() }
        }
    }

    fun stop() {
        queue.clear()
        runCatching { track?.pause(); track?.flush() }
        worker?.interrupt()
    }

    private fun drain() {
        try {
            while (true) {
                val wav = synchronized(this) { queue.poll() ?: run { worker = null; null } } ?: break
                if (!Thread.currentThread().isInterrupted) play(wav)
            }
        } finally {
            synchronized(this) { if (worker == Thread.currentThread()) worker = null }
            Face.playback(false)
            main.post { onIdle?.invoke() }
        }
    }

    private fun play(wav: ByteArray) {
        val pcm = pcm(wav) ?: return
        val (rate, channels, data) = pcm
        val mask = if (channels == 2) AudioFormat.CHANNEL_OUT_STEREO else AudioFormat.CHANNEL_OUT_MONO
        val t = AudioTrack.Builder()
            .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ASSISTANT)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
            .setAudioFormat(AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .setSampleRate(rate).setChannelMask(mask).build())
            .setBufferSizeInBytes(maxOf(AudioTrack.getMinBufferSize(rate, mask, AudioFormat.ENCODING_PCM_16BIT), 4096))
            .setTransferMode(AudioTrack.MODE_STREAM)
            .build()
        track = t
        val levels = Loudness.envelope(wav)
        val step = maxOf(2, rate * channels * 2 * 50 / 1000)   // 50 ms, as Loudness steps
        Face.playback(true)
        try {
            t.play()
            var off = 0
            var i = 0
            while (off < data.size && !Thread.currentThread().isInterrupted) {
                Face.voiceLevel(levels.getOrElse(i++) { 0f }.toDouble())
                val n = t.write(data, off, minOf(step, data.size - off))
                if (n <= 0) break
                off += n
            }
            if (!Thread.currentThread().isInterrupted) t.stop()
        } finally {
            t.release()
            track = null
        }
    }

    /** Sample rate, channels and the data chunk of a 16-bit PCM WAV, or null. */
    private fun pcm(wav: ByteArray): Triple<Int, Int, ByteArray>? {
        if (wav.size < 44 || String(wav, 0, 4, Charsets.US_ASCII) != "RIFF") return null
        val bb = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN)
        var rate = 16000; var channels = 1; var p = 12
        while (p + 8 <= wav.size) {
            val id = String(wav, p, 4, Charsets.US_ASCII)
            val size = bb.getInt(p + 4)
            if (id == "fmt ") { channels = bb.getShort(p + 10).toInt(); rate = bb.getInt(p + 12) }
            if (id == "data") return Triple(rate, channels, wav.copyOfRange(p + 8, minOf(wav.size, p + 8 + size)))
            if (size < 0) return null
            p += 8 + size + (size and 1)
        }
        return null
    }
}
