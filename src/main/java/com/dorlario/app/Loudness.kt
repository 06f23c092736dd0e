package com.dorlario.app

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Reduces 16-bit PCM WAV to a small RMS envelope (0..1), one value per [stepMs] window.
 * ~60 numbers for a 3-second clip at the default 50 ms step.
 */
object Loudness {
    fun envelope(wav: ByteArray, stepMs: Int = 50): FloatArray {
        if (wav.size < 44 || String(wav, 0, 4, Charsets.US_ASCII) != "RIFF")
            return FloatArray(0)
        val bb = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN)
        var channels = 1; var rate = 16000; var bits = 16
        var dataOff = -1; var dataLen = 0
        var p = 12
        while (p + 8 <= wav.size) {
            val id = String(wav, p, 4, Charsets.US_ASCII)
            val size = bb.getInt(p + 4)
            if (id == "fmt " && p + 24 <= wav.size) {
                channels = bb.getShort(p + 10).toInt().coerceAtLeast(1)
                rate = bb.getInt(p + 12)
                bits = bb.getShort(p + 22).toInt()
            }
            if (id == "data") { dataOff = p + 8; dataLen = minOf(size, wav.size - p - 8); break }
            if (size < 0) break
            p += 8 + size + (size and 1)
        }
        if (dataOff < 0 || bits != 16 || rate <= 0) return FloatArray(0)
        val bytesPerFrame = channels * 2
        val win = maxOf(1, rate * stepMs / 1000)
        val total = dataLen / bytesPerFrame
        val buckets = (total + win - 1) / win
        val out = FloatArray(buckets)
        for (b in 0 until buckets) {
            var sum = 0.0; var count = 0
            val from = b * win; val to = minOf(total, (b + 1) * win)
            for (f in from until to) {
                val s = bb.getShort(dataOff + f * bytesPerFrame).toDouble()
                sum += s * s; count++
            }
            out[b] = if (count == 0) 0f else (kotlin.math.sqrt(sum / count) / 6000.0).coerceIn(0.0, 1.0).toFloat()
        }
        return out
    }
}
