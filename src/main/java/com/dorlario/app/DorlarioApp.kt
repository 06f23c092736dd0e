/*
 * At process start, sets up notification channels, adds one Bus listener that forwards each
 * envelope to Face, then starts the link if paired.
 */
package com.dorlario.app

import android.app.Application

// Application singleton: creates notification channels, seeds the envelope->Face bridge, and starts
// the link whenever we have a pairing.
class DorlarioApp : Application() {
    override fun onCreate() {
        super.onCreate()
        Notify.channels(this)
        Bus.envelopes.add { Face.onEnvelope(it) }  // seed once: the face always shows the stream
        // runCatching keeps a failed service start from aborting app startup.
        if (Prefs(this).paired) runCatching { LinkService.start(this) }
    }
}
