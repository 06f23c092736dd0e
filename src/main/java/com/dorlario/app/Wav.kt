/*
 * Builds WAV files from raw PCM bytes and measures the loudness of sample buffers.
 */
package com.dorlario.app

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.sqrt

object Wav {
    fun wrap(pcm: ByteArray, sampleRate: Int): ByteArray {
        // Header for mono 16-bit PCM: RIFF size is 36 plus data length, then a 16-byte fmt chunk
        // with format 1, byte rate sampleRate * 2 and block align 2.
        val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
        header.put("RIFF".toByteArray(Charsets.US_ASCII))
        header.putInt(36 + pcm.size)
        header.put("WAVE".toByteArray(Charsets.US_ASCII))
        header.put("fmt ".toByteArray(Charsets.US_ASCII))
        header.putInt(16)
        header.putShort(1)
        header.putShort(1)
        header.putInt(sampleRate)
        header.putInt(sampleRate * 2)
        header.putShort(2)
        header.putShort(16)
        header.put("data".toByteArray(Charsets.US_ASCII))
        header.putInt(pcm.size)

        return ByteArrayOutputStream(44 + pcm.size).apply {
            write(header.array())
            write(pcm)
        }.toByteArray()
    }

    fun rms(buffer: ShortArray, count: Int): Double {
        if (count <= 0) return 0.0
        var sum = 0.0
        for (i in 0 until count) sum += buffer[i].toDouble() * buffer[i].toDouble()
        // Example: samples 3 and 4 give sqrt((9 + 16) / 2), about 3.54.
        return sqrt(sum / count)
    }
}
