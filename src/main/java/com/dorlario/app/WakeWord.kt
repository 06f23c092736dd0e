/*
 * Turns a stream of fixed-size 16-bit audio frames into a wake-word score by chaining three ONNX
 * models. Raw samples go to a mel model, windows of mel frames go to an embedding model, and a
 * sliding window of embeddings goes to the wake model. Sample tail, mel frames and embeddings
 * persist between calls, so frames must arrive in stream order, and reset restarts that history.
 */
package com.dorlario.app

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import ai.onnxruntime.TensorInfo
import java.nio.FloatBuffer
import kotlin.math.min

class WakeWord(mel: ByteArray, embedding: ByteArray, wake: ByteArray) : AutoCloseable {
    private val env: OrtEnvironment = OrtEnvironment.getEnvironment()
    private val options: OrtSession.SessionOptions = OrtSession.SessionOptions().apply {
        setIntraOpNumThreads(1)
        setInterOpNumThreads(1)
    }
    private val melSession: OrtSession = env.createSession(mel, options)
    private val embSession: OrtSession = env.createSession(embedding, options)
    private val wakeSession: OrtSession = env.createSession(wake, options)
    private val melIn: String = melSession.inputNames.first()
    private val embIn: String = embSession.inputNames.first()
    private val wakeIn: String = wakeSession.inputNames.first()

    /**
     * Window length comes from the wake model's input shape, read as [batch, frames, features];
     * any other rank or a non-positive frame count falls back to 16.
     */
    val modelFrames: Int = (wakeSession.inputInfo[wakeIn]?.info as? TensorInfo)?.shape
        ?.let { dims -> if (dims.size == 3 && dims[1] > 0) dims[1].toInt() else null } ?: 16

    /**
     * Holds up to 480 carried-over samples followed by one new frame, 1760 floats in total.
     */
    private val raw = FloatArray(MEL_CONTEXT + FRAME)
    private var rawCount = 0
    private val melFrames = arrayListOf<FloatArray>()
    private val features = arrayListOf<FloatArray>()
    private var predictions = 0

    // Embeddings of silent audio, used to prime the feature window on reset.
    private val startFeatures = run {
        // Uses 125 frames of zeros, 160000 samples; embeddings are taken every 8 mel frames,
        // keeping only the last modelFrames.
        val warmup = FloatArray(FRAME * 125)
        val mel = mel(warmup, warmup.size)
        val out = ArrayList<FloatArray>()
        var offset = 0
        while (offset + MEL_WINDOW <= mel.size) {
            out.add(embed(mel, offset))
            offset += MEL_STEP
        }
        out.takeLast(modelFrames)
    }

    /**
     * This must follow startFeatures, since initializers run in declaration order and reset copies
     * that list.
     */
    init { reset() }

    fun reset() {
        rawCount = 0
        melFrames.clear()
        // Seeds 76 mel frames of ones so the first process call already has a full embedding
        // window.
        repeat(MEL_WINDOW) { melFrames.add(FloatArray(MEL_BINS) { 1f }) }
        features.clear()
        startFeatures.forEach { features.add(it.copyOf()) }
        predictions = 0
    }

    fun process(frame: ShortArray): Float {
        require(frame.size == FRAME) { "Frames are $FRAME samples." }

        // Example: after reset, copied is 0 and rawCount becomes 1280; on the next call the last
        // 480 samples move to the front, the frame fills 480..1759, and rawCount becomes 1760.
        val copied = min(rawCount, MEL_CONTEXT)
        if (copied > 0) System.arraycopy(raw, rawCount - copied, raw, 0, copied)
        for (i in frame.indices) raw[copied + i] = frame[i].toFloat()
        rawCount = copied + frame.size

        melFrames.addAll(mel(raw, rawCount))
        // Only the newest 200 mel frames are kept; embeddings read just the last 76.
        if (melFrames.size > 200) {
            melFrames.subList(0, melFrames.size - 200).clear()
        }
        features.add(embed(melFrames, melFrames.size - MEL_WINDOW))
        if (features.size > modelFrames) features.subList(0, features.size - modelFrames).clear()

        val input = FloatArray(modelFrames * EMBEDDING)
        // Features are laid out oldest first into a [1, modelFrames, 96] tensor.
        for (i in 0 until modelFrames) System.arraycopy(features[i], 0, input, i * EMBEDDING, EMBEDDING)
        val score = OnnxTensor.createTensor(env, FloatBuffer.wrap(input), longArrayOf(1, modelFrames.toLong(), EMBEDDING.toLong())).use { x ->
            wakeSession.run(mapOf(wakeIn to x)).use(::first)
        }
        // The first few scores after a reset are suppressed.
        predictions++
        return if (predictions <= 5) 0f else score.coerceIn(0f, 1f)
    }

    private fun mel(samples: FloatArray, count: Int): List<FloatArray> {
        val values = OnnxTensor.createTensor(env, FloatBuffer.wrap(samples, 0, count), longArrayOf(1, count.toLong())).use { x ->
            melSession.run(mapOf(melIn to x)).use(::all)
        }
        // Model output is split into 32-value frames, dropping any leftover values, and each value
        // is scaled as v / 10 + 2.
        return List(values.size / MEL_BINS) { frame ->
            FloatArray(MEL_BINS) { bin -> values[frame * MEL_BINS + bin] / 10f + 2f }
        }
    }

    private fun embed(mel: List<FloatArray>, start: Int): FloatArray {
        val input = FloatArray(MEL_WINDOW * MEL_BINS)
        for (frame in 0 until MEL_WINDOW) System.arraycopy(mel[start + frame], 0, input, frame * MEL_BINS, MEL_BINS)
        return OnnxTensor.createTensor(env, FloatBuffer.wrap(input), longArrayOf(1, MEL_WINDOW.toLong(), MEL_BINS.toLong(), 1)).use { x ->
            embSession.run(mapOf(embIn to x)).use(::all)
        }
    }

    private fun all(r: OrtSession.Result): FloatArray {
        val values = (r[0] as OnnxTensor).floatBuffer
        return FloatArray(values.remaining()).also { values.get(it) }
    }

    private fun first(r: OrtSession.Result): Float = all(r).firstOrNull() ?: 0f

    override fun close() {
        // Each close is wrapped separately so one failure does not skip the rest.
        runCatching { melSession.close() }
        runCatching { embSession.close() }
        runCatching { wakeSession.close() }
        runCatching { options.close() }
    }

    companion object {
        const val FRAME = 1280
        const val MEL_CONTEXT = 480
        const val MEL_WINDOW = 76
        const val MEL_STEP = 8
        const val MEL_BINS = 32
        const val EMBEDDING = 96
    }
}
