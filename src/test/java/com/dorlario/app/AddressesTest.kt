/*
 * Pins how a typed core address is normalised to a bare http origin and turned into the WebSocket
 * link URL.
 */
package com.dorlario.app

import org.junit.Assert.assertEquals
import org.junit.Test

class AddressesTest {
    @Test
    fun normalizesAndBuildsTheLinkAddress() {
        assertEquals("http://pc:5150", Addresses.normalize("http://pc:5150/"))
        // A missing scheme defaults to http, and any path after the host and port is dropped.
        assertEquals("http://pc:5150", Addresses.normalize("pc:5150/console"))
        assertEquals("ws://pc:5150/v1/link", Addresses.webSocket("pc:5150/"))
        // https becomes wss, and /v1/link is appended in both cases.
        assertEquals("wss://pc.example/v1/link", Addresses.webSocket("https://pc.example"))
    }
}
