/*
 * Checks that DorlarioRecognizer either relays a recognition session to another recognizer or
 * refuses it. A dynamic proxy stands in for the client's listener and logs each call as the method
 * name and its first argument. The service's onStartListening and the hidden Callback constructor
 * are reached by reflection. Robolectric's on-device recognition flag is then switched off and on
 * to bring about each path.
 */
package com.dorlario.app

import android.content.AttributionSource
import android.content.Intent
import android.os.Bundle
import android.speech.IRecognitionListener
import android.speech.RecognitionService
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import java.lang.reflect.Proxy
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSpeechRecognizer

@RunWith(RobolectricTestRunner::class)
class RecognizerTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun aClientsSessionIsRelayedToAnotherRecognizerOrRefused() {
        val told = mutableListOf<String>()
        // A Bundle is reduced to its recognition results list, so that the log compares as plain
        // strings such as "onResults [hello there]".
        val client = Proxy.newProxyInstance(IRecognitionListener::class.java.classLoader, arrayOf(IRecognitionListener::class.java)) { _, m, args ->
            val arg = args?.firstOrNull()
            told += "${m.name} " + (if (arg is Bundle) arg.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION) else arg)
            null
        } as IRecognitionListener
        val service = Robolectric.buildService(DorlarioRecognizer::class.java).create().get()
        val callback = RecognitionService.Callback::class.java
            .getDeclaredConstructor(RecognitionService::class.java, IRecognitionListener::class.java, AttributionSource::class.java)
            .apply { isAccessible = true }.newInstance(service, client, app.attributionSource)
        val start = DorlarioRecognizer::class.java.getDeclaredMethod("onStartListening", Intent::class.java, RecognitionService.Callback::class.java)
            .apply { isAccessible = true }
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)

        // With no other recognizer available, the session must be refused with ERROR_CLIENT and
        // nothing else.
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(false)
        start.invoke(service, intent, callback)
        assertEquals(listOf("onError ${SpeechRecognizer.ERROR_CLIENT}"), told)

        told.clear()
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true)
        start.invoke(service, intent, callback)
        // This is the recognizer the service created to relay the session. Its shadow lets the
        // test read the forwarded intent and fire results and errors at the service.
        val other = Shadow.extract<ShadowSpeechRecognizer>(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        assertEquals(intent, other.lastRecognizerIntent)
        other.triggerOnResults(Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("hello there")) })
        other.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH)
        // Both the result and the later error must reach the client, in that order.
        assertEquals(listOf("onResults [hello there]", "onError ${SpeechRecognizer.ERROR_NO_MATCH}"), told)
    }
}
