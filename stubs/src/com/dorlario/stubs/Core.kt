/*
 * Stand-in for the DORLARIO core on the PC (the real one can't be had here). A small server on
 * 127.0.0.1 built on OkHttp's mockwebserver: pairing with a printed code, the /v1/link WebSocket,
 * and a plain stand-in for the assistant that tells back what it heard, as shared/LINK.md sets
 * out. Its console lines (say, ring, timer, ask, call, error) push what a core pushes; restart
 * makes it go away and come back.
 */
package com.dorlario.stubs

import java.io.File
import java.net.InetAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import kotlin.math.PI
import kotlin.math.sin
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject

/**
 * Runs a local HTTP server on 127.0.0.1. Its /v1/pair endpoint trades the current eight-character
 * code for a new device id and bearer token, and replaces the code after each success. Its
 * /v1/link endpoint upgrades callers with a known token to a WebSocket, and the most recently
 * opened socket is where every push goes. Utterances from the phone are answered on one scheduler
 * thread, which also fires timer alarms and the delayed restart. Each answer echoes the heard text
 * in word chunks, then sends WAV audio from espeak-ng, or a sine tone when espeak-ng is missing.
 * Wave builds and parses those PCM WAV bytes.
 */
class Core(private val port: Int) {
    private var server = MockWebServer()
    private val random = SecureRandom()
    private val tokens = ConcurrentHashMap<String, String>()
    private val jobs = Executors.newSingleThreadScheduledExecutor()
    private val timers = ConcurrentHashMap<String, Timer>()
    @Volatile private var phone: WebSocket? = null
    @Volatile private var code = newCode()

    private class Timer(val label: String, var due: ScheduledFuture<*>?)

    val base get() = "http://127.0.0.1:$port"

    fun start() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = when (request.path?.substringBefore('?')) {
                "/v1/pair" -> pair(request)
                "/v1/link" -> link(request)
                else -> MockResponse().setResponseCode(404).setBody(JSONObject().put("error", "Nothing here.").toString())
            }
        }
        server.start(InetAddress.getByName("127.0.0.1"), port)
        printCode()
    }

    private fun newCode(): String {
        val letters = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        return (1..8).map { letters[random.nextInt(letters.length)] }.joinToString("")
    }

    private fun printCode() {
        val shown = code.substring(0, 4) + "-" + code.substring(4)
        log("pairing code $shown")
        log("  dorlario://pair?server=$base&code=$shown")
        log("  $base/v1/pair/open#$code")
    }

    private fun pair(request: RecordedRequest): MockResponse {
        val ask = runCatching { JSONObject(request.body.readUtf8()) }.getOrNull()
            ?: return refuse(400, "The pairing request isn't JSON.")
        val given = ask.optString("code").filter(Char::isLetterOrDigit).uppercase()
        if (given != code) return refuse(403, "That code is wrong or used. Make a new code on the PC.")
        code = newCode()
        val deviceId = UUID.randomUUID().toString()
        val token = UUID.randomUUID().toString().replace("-", "")
        tokens[token] = deviceId
        log("paired \"${ask.optString("name")}\" (${ask.optString("clientType")} ${ask.optString("clientVersion")}) as $deviceId")
        printCode()
        return MockResponse().setBody(JSONObject().put("deviceId", deviceId).put("token", token).toString())
    }

    private fun refuse(status: Int, sentence: String): MockResponse {
        log("pairing refused: $sentence")
        return MockResponse().setResponseCode(status).setBody(JSONObject().put("error", sentence).toString())
    }

    private fun link(request: RecordedRequest): MockResponse {
        val token = request.getHeader("Authorization").orEmpty().removePrefix("Bearer ")
        if (tokens[token] == null) {
            log("link refused: unknown token")
            return MockResponse().setResponseCode(401)
        }
        return MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                phone = webSocket
                log("phone linked (${tokens[token]})")
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                runCatching { heard(JSONObject(text)) }.onFailure { log("bad envelope: ${it.message}") }
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(1000, null)
                gone(webSocket)
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = gone(webSocket)
        })
    }

    private fun gone(webSocket: WebSocket) {
        if (phone === webSocket) { phone = null; log("phone went away") }
    }

    /** Prints what the phone sent, with audio shortened, and answers it. */
    private fun heard(e: JSONObject) {
        val body = e.optJSONObject("body") ?: JSONObject()
        val shown = JSONObject(body.toString())
        if (shown.has("data")) shown.put("data", "<${shown.optString("data").length} base64 chars>")
        log("<- ${shown} conversation=${e.optString("conversationId", "-")} trigger=${e.optJSONObject("source")?.optString("trigger", "-")}")
        when (body.optString("kind")) {
            "utterance.text" -> jobs.execute { answer(e, body.optString("text")) }
            "utterance.audio" -> jobs.execute {
                val seconds = wavSeconds(Base64.getDecoder().decode(body.optString("data")))
                val heard = "(%.1f seconds of audio)".format(seconds)
                push(JSONObject().put("kind", "state").put("state", "hearing"), e)
                push(JSONObject().put("kind", "utterance.text").put("text", heard).put("isTranscript", true), e)
                answer(e, heard)
            }
            "cancel" -> push(JSONObject().put("kind", "state").put("state", "idle"), e)
            "timer.control" -> timerControl(body)
        }
    }

    /** The stand-in assistant: thinks, tells back what it heard word by word, speaks it, goes idle. */
    private fun answer(asked: JSONObject, text: String) {
        push(JSONObject().put("kind", "state").put("state", "thinking"), asked)
        Regex("cancel the (?:(.+) )?timer", RegexOption.IGNORE_CASE).find(text)?.let { m ->
            val label = m.groupValues[1]
            timers.entries.filter { label.isEmpty() || it.value.label.equals(label, true) }.forEach { clear(it.key) }
        }
        val reply = "You said: $text"
        val words = reply.split(" ")
        words.forEachIndexed { i, w ->
            Thread.sleep(80)
            push(JSONObject().put("kind", "reply.text-chunk").put("text", if (i == 0) w else " $w")
                .put("final", i == words.lastIndex), asked)
        }
        push(JSONObject().put("kind", "state").put("state", "speaking"), asked)
        push(JSONObject().put("kind", "reply.audio").put("format", "wav")
            .put("data", Base64.getEncoder().encodeToString(speak(reply))), asked)
        push(JSONObject().put("kind", "state").put("state", "idle"), asked)
    }

    /** Sends one envelope to the phone; answers carry the asking envelope's ids. */
    private fun push(body: JSONObject, asked: JSONObject? = null): Boolean {
        val e = JSONObject().put("schema", "dorlario.envelope/1")
            .put("messageId", UUID.randomUUID().toString().replace("-", ""))
            .put("sentAt", Instant.now().toString())
            .put("source", JSONObject().put("clientType", "dorlario-core").put("deviceType", "pc"))
            .put("body", body)
        if (asked != null) {
            e.put("correlationId", asked.optString("messageId"))
            asked.optString("conversationId").takeIf { it.isNotEmpty() }?.let { e.put("conversationId", it) }
        }
        val ws = phone ?: run { log("no phone linked; ${body.optString("kind")} not sent"); return false }
        log("-> ${body.optString("kind")} " + (body.optString("text").ifEmpty { body.optString("state") }))
        return ws.send(e.toString())
    }

    /** A console line: say, ring, timer, ask, call, error. */
    fun command(line: String) {
        val words = line.trim().split(Regex("\\s+"), limit = 2)
        val rest = words.getOrElse(1) { "" }
        when (words[0].lowercase()) {
            "say" -> push(JSONObject().put("kind", "announce").put("text", rest)
                .put("audio", Base64.getEncoder().encodeToString(speak(rest))))
            "ring" -> push(JSONObject().put("kind", "announce").put("text", rest.ifEmpty { "Ringing your phone." })
                .put("ring", true))
            "timer" -> {
                val parts = rest.split(Regex("\\s+"), limit = 2)
                val seconds = parts[0].toLongOrNull() ?: return log("timer SECONDS LABEL")
                val jobId = UUID.randomUUID().toString()
                timers[jobId] = Timer(parts.getOrElse(1) { "timer" }, null)
                countdown(jobId, seconds)
            }
            "ask" -> push(JSONObject().put("kind", "presence.ask").put("askId", UUID.randomUUID().toString())
                .put("text", rest.ifEmpty { "Are you there?" }))
            "call" -> {
                val parts = rest.split(Regex("\\s+"), limit = 2)
                val args = runCatching { JSONObject(parts.getOrElse(1) { "{}" }) }.getOrNull()
                    ?: return log("call TOOL [JSON args]")
                push(JSONObject().put("kind", "tool.call").put("callId", UUID.randomUUID().toString())
                    .put("tool", parts[0]).put("args", args))
            }
            "error" -> {
                val parts = rest.split(Regex("\\s+"), limit = 2)
                push(JSONObject().put("kind", "error").put("code", parts[0]).put("message", parts.getOrElse(1) { parts[0] }))
            }
            "code" -> printCode()
            "restart" -> {
                log("going away for 5 s")
                runCatching { server.shutdown() }
                phone = null
                server = MockWebServer()
                jobs.schedule({ start() }, 5, TimeUnit.SECONDS)
            }
            else -> log("core commands: say TEXT | ring [TEXT] | timer SECONDS LABEL | ask TEXT | call TOOL [JSON] | error CODE MESSAGE | code | restart")
        }
    }

    private fun countdown(jobId: String, seconds: Long) {
        val timer = timers[jobId] ?: return
        timer.due?.cancel(false)
        push(JSONObject().put("kind", "timer.countdown").put("jobId", jobId).put("label", timer.label)
            .put("endsAt", System.currentTimeMillis() + seconds * 1000))
        timer.due = jobs.schedule({
            push(JSONObject().put("kind", "timer.cleared").put("jobId", jobId))
            push(JSONObject().put("kind", "announce").put("text", "The ${timer.label} timer is done.")
                .put("title", "Timer").put("ring", true).put("jobId", jobId))
        }, seconds, TimeUnit.SECONDS)
    }

    private fun timerControl(body: JSONObject) {
        val jobId = body.optString("jobId")
        if (timers[jobId] == null) return log("no timer $jobId")
        when (body.optString("action")) {
            "stop" -> clear(jobId)
            "snooze" -> countdown(jobId, body.optLong("minutes", 5) * 60)
        }
    }

    private fun clear(jobId: String) {
        timers.remove(jobId)?.due?.cancel(false)
        push(JSONObject().put("kind", "timer.cleared").put("jobId", jobId))
    }

    /** The text spoken by espeak-ng as a WAV; a tone as long as the text when espeak-ng is absent. */
    private fun speak(text: String): ByteArray {
        runCatching {
            val out = File.createTempFile("dorlario-say", ".wav")
            try {
                val p = ProcessBuilder("espeak-ng", "-w", out.path, text).redirectErrorStream(true).start()
                p.inputStream.readAllBytes()
                if (p.waitFor() == 0 && out.length() > 44) return out.readBytes()
            } finally {
                out.delete()
            }
        }
        val rate = 16000
        val samples = rate * maxOf(500, text.length * 60) / 1000
        val pcm = ByteBuffer.allocate(samples * 2).order(ByteOrder.LITTLE_ENDIAN)
        for (i in 0 until samples) pcm.putShort((sin(2 * PI * 440 * i / rate) * 8000).toInt().toShort())
        return Wave.wrap(pcm.array(), rate)
    }

    /** Seconds of sound in a PCM WAV, read from its header. */
    private fun wavSeconds(wav: ByteArray): Double {
        val fmt = Wave.chunk(wav, "fmt ") ?: return 0.0
        val data = Wave.chunk(wav, "data") ?: return 0.0
        val bb = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN)
        val byteRate = bb.getInt(fmt.first + 8)
        return if (byteRate <= 0) 0.0 else data.second.toDouble() / byteRate
    }

    private fun log(text: String) = println("core: $text")
}

/** PCM WAV writing and chunk lookup shared by the stand-ins. */
object Wave {
    fun wrap(pcm: ByteArray, rate: Int, channels: Int = 1): ByteArray {
        val b = ByteBuffer.allocate(44 + pcm.size).order(ByteOrder.LITTLE_ENDIAN)
        b.put("RIFF".toByteArray()).putInt(36 + pcm.size).put("WAVEfmt ".toByteArray()).putInt(16)
            .putShort(1).putShort(channels.toShort()).putInt(rate).putInt(rate * channels * 2)
            .putShort((channels * 2).toShort()).putShort(16).put("data".toByteArray()).putInt(pcm.size).put(pcm)
        return b.array()
    }

    /** Offset of a chunk's body and its length, or null. */
    fun chunk(wav: ByteArray, id: String): Pair<Int, Int>? {
        if (wav.size < 12 || String(wav, 0, 4) != "RIFF") return null
        val bb = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN)
        var p = 12
        while (p + 8 <= wav.size) {
            val size = bb.getInt(p + 4)
            if (String(wav, p, 4) == id) return p + 8 to minOf(if (size < 0) Int.MAX_VALUE else size, wav.size - p - 8)
            if (size < 0) return null
            p += 8 + size + (size and 1)
        }
        return null
    }
}
