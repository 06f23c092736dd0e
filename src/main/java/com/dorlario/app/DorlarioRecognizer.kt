/*
 * Relays speech recognition from this service to another engine. Each onStartListening destroys
 * the previous inner recognizer, picks a replacement through other(), installs a listener that
 * forwards the engine's callbacks to the client's Callback, and then starts it. Stop and cancel go
 * to whichever engine is current, and onDestroy releases it. The single field inner holds the
 * engine for the session in progress, so only one relayed session exists at a time. Client
 * callback calls are wrapped in runCatching so a failing call does not throw out of the engine's
 * listener.
 */
package com.dorlario.app

import android.content.ComponentName
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognitionService
import android.speech.SpeechRecognizer

/**
 * Gives Dorlario a working speech recognizer. This app is the declared RecognitionService, and it
 * wraps another available engine (on-device where offered, otherwise another installed recognizer)
 * and relays its callbacks up.
 */
class DorlarioRecognizer : RecognitionService() {
    /**
     * Engine for the current session: replaced on each start, and null before the first start or
     * after onDestroy.
     */
    private var inner: SpeechRecognizer? = null

    override fun onStartListening(
        intent: Intent,
        cb: Callback,
    ) {
        // Releases any engine left from an earlier session, so two recognizers are not running and
        // relaying at once.
        inner?.destroy()
        val engine =
            other() ?: run {
                // No engine to relay to: report a client error.
                runCatching { cb.error(SpeechRecognizer.ERROR_CLIENT) }
                return
            }
        inner = engine
        engine.setRecognitionListener(
            object : RecognitionListener {
                // Null bundles are replaced with empty ones before forwarding, so the client
                // always receives a Bundle; `.let { }` turns the Result into Unit for the
                // override.
                override fun onReadyForSpeech(p: Bundle?) = runCatching { cb.readyForSpeech(p ?: Bundle()) }.let { }

                override fun onBeginningOfSpeech() = runCatching { cb.beginningOfSpeech() }.let { }

                override fun onRmsChanged(rms: Float) = runCatching { cb.rmsChanged(rms) }.let { }

                // A null buffer is forwarded as an empty array of length 0.
                override fun onBufferReceived(b: ByteArray?) = runCatching { cb.bufferReceived(b ?: ByteArray(0)) }.let { }

                override fun onEndOfSpeech() = runCatching { cb.endOfSpeech() }.let { }

                override fun onError(code: Int) = runCatching { cb.error(code) }.let { }

                override fun onResults(r: Bundle?) = runCatching { cb.results(r ?: Bundle()) }.let { }

                override fun onPartialResults(p: Bundle?) = runCatching { cb.partialResults(p ?: Bundle()) }.let { }

                // Engine events are dropped, not relayed to the client.
                override fun onEvent(
                    e: Int,
                    p: Bundle?,
                ) = Unit
            },
        )

        // The listener is set before starting, so callbacks from the new engine reach the client
        // from the first one on.
        engine.startListening(intent)
    }

    /**
     * Passed to the current engine; does nothing when no engine was created.
     */
    override fun onStopListening(cb: Callback) { inner?.stopListening() }

    override fun onCancel(cb: Callback) { inner?.cancel() }

    override fun onDestroy() {
        inner?.destroy()
        inner = null
        super.onDestroy()
    }

    /** The best available engine, excluding ourselves to avoid recursion. */
    private fun other(): SpeechRecognizer? {
        // Prefer a local, on-device engine where the platform reports one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            SpeechRecognizer.isOnDeviceRecognitionAvailable(this)
        ) {
            // The version check guards the on-device calls, which exist only from API S onward.
            return SpeechRecognizer.createOnDeviceSpeechRecognizer(this)
        }

        // Or take any other installed recognizer.
        val target =
            packageManager
                .queryIntentServices(Intent(RecognitionService.SERVICE_INTERFACE), 0)
                .map { it.serviceInfo }
                .firstOrNull { it.packageName != packageName } ?: return null
        // The query skips this app's own package so the relay does not bind back into itself; if
        // no other service is found, null is returned and the caller reports ERROR_CLIENT.
        return SpeechRecognizer.createSpeechRecognizer(this, ComponentName(target.packageName, target.name))
    }
}
