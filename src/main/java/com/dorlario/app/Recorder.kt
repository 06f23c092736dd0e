/*
 * Records one utterance from the microphone: 16 kHz mono 16-bit in 100 ms blocks, ended by an
 * Endpointer (speech then quiet, nothing in time, or the 30 s cap) or by stop(). onLevel gets
 * each block's RMS on the recording thread; onDone gets the WAV on the main thread, or null when
 * nothing was said.
 */
package com.dorlario.app

import android.annotation.SuppressLint
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import java.io.ByteArrayOutputStream

class Recorder(
    /** Quiet blocks after speech that end it, as Endpointer.patience gives them. */
    private val patienceMillis: Int,
    private val startTimeoutBlocks: Int = 50,
    private val onDone: (ByteArray?) -> Unit,
    private val onLevel: (Double) -> Unit,
) {
    private val main = Handler(Looper.getMainLooper())
    @Volatile var recording = false
        private set
    @Volatile private var stopped = false

    fun start() {
        recording = true
        Thread({ run() }, "recorder").start()
    }

    fun stop() { stopped = true }

    @SuppressLint("MissingPermission")   // callers ask for RECORD_AUDIO first
    private fun run() {
        val out = ByteArrayOutputStream()
        val ep = Endpointer(patienceMillis, startTimeoutBlocks, 300)
        var rec: AudioRecord? = null
        try {
            val min = AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
            rec = AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, maxOf(min, 32000))
            if (rec.state == AudioRecord.STATE_INITIALIZED) {
                rec.startRecording()
                val block = ShortArray(BLOCK)
                while (!stopped) {
                    var n = 0
                    while (n < BLOCK && !stopped) {
                        val r = rec.read(block, n, BLOCK - n)
                        if (r <= 0) { stopped = true; break }
                        n += r
                    }
                    for (i in 0 until n) { out.write(block[i].toInt() and 0xFF); out.write((block[i].toInt() shr 8) and 0xFF) }
                    if (n < BLOCK) break
                    val level = Wav.rms(block, BLOCK)
                    onLevel(level)
                    if (ep.feed(level) != Endpointer.State.LISTENING) break
                }
            }
        } catch (_: Throwable) {
        } finally {
            rec?.let { runCatching { it.stop() }; it.release() }
        }
        val wav = if (ep.heard) Wav.wrap(out.toByteArray(), RATE) else null
        main.post {
            recording = false
            onDone(wav)
        }
    }

    companion object {
        const val RATE = 16000
        private const val BLOCK = 1600
    }
}
