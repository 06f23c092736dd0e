package com.dorlario.app

/**
 * Turning what someone typed into addresses the phone can reach.
 */
object Addresses {

    /**
     * Trims the input, adds http:// when it has no http(s) scheme, and drops a trailing /console.
     */
    fun normalize(input: String): String {
        var url = input.trim().trimEnd('/')
        if (url.isEmpty()) return url
        url = when {
            url.startsWith("https://", ignoreCase = true) -> url
            url.startsWith("http://", ignoreCase = true) -> url
            else -> "http://$url"
        }
        return if (url.endsWith("/console", ignoreCase = true)) url.dropLast(8) else url
    }

    /**
     * The link address for a server, built from the normalized address after its scheme.
     */
    fun webSocket(server: String): String {
        val base = normalize(server)
        return when {
            base.startsWith("https://", ignoreCase = true) -> "wss://" + base.substring(8) + "/v1/link"
            else -> "ws://" + base.substring(7) + "/v1/link"
        }
    }
}
