package com.dorlario.app

import java.net.URI
import java.net.URLDecoder
import java.util.Locale

data class PairLink(val server: String, val code: String) {
    companion object {
        private const val OPEN_PATH = "/v1/pair/open"

        fun parse(text: String?): PairLink? {
            val raw = text?.trim().orEmpty()
            if (raw.isEmpty()) return null
            val uri = runCatching { URI(raw) }.getOrNull() ?: return null
            return when (uri.scheme?.lowercase(Locale.ROOT)) {
                "http", "https" -> {
                    if (!uri.rawPath.orEmpty().let { it.endsWith(OPEN_PATH) || it.endsWith("$OPEN_PATH/") }) {
                        return null
                    }
                    val base = raw.substring(0, raw.indexOf(OPEN_PATH))
                    make(base, uri.rawFragment?.let { URLDecoder.decode(it, "UTF-8") })
                }

                "dorlario" -> {
                    if (!uri.host.equals("pair", ignoreCase = true)) return null
                    val params = uri.rawQuery.orEmpty()
                        .split('&')
                        .mapNotNull { part ->
                            val separator = part.indexOf('=')
                            if (separator <= 0) null else {
                                part.substring(0, separator) to URLDecoder.decode(part.substring(separator + 1), "UTF-8")
                            }
                        }
                        .toMap()
                    make(params["server"], params["code"])
                }

                else -> null
            }
        }

        private fun make(server: String?, code: String?): PairLink? {
            val normalizedServer = server?.trim().orEmpty()
            val normalizedCode = code.orEmpty().filter(Char::isLetterOrDigit).uppercase(Locale.ROOT)
            if (!normalizedServer.startsWith("http://") && !normalizedServer.startsWith("https://")) return null
            if (normalizedCode.length != 8) return null
            return PairLink(normalizedServer, normalizedCode.substring(0, 4) + "-" + normalizedCode.substring(4))
        }
    }
}
