/*
 * Builds and reads the JSON envelopes exchanged with the core. make wraps a body with the schema,
 * a fresh messageId, an ISO-8601 send time from Instant and a source block describing this phone;
 * the builders below produce the kind-tagged bodies it wraps. kind and bytes read received
 * envelopes without throwing on malformed input, returning an empty string or null instead.
 */
package com.dorlario.app

import java.time.Instant
import java.util.Base64
import java.util.UUID

import org.json.JSONArray
import org.json.JSONObject

/**
 * The phone envelope — a small JSON interface between the phone and the core. Hand-built here as
 * JSON objects; the phone sends raw WAV audio (see [audio]).
 */
object Envelope {
    const val SCHEMA = "dorlario.envelope/1"
    /**
     * Sent as source.clientType, while SCHEMA sits at the envelope's top level.
     */
    const val CLIENT_TYPE = "dorlario-android"

    /** 32 lowercase hex chars (no dashes). */
    fun newId(): String = UUID.randomUUID().toString().replace("-", "")

    /** Build an envelope around a body object (`{"kind":…, …}`). */
    fun make(
        body: JSONObject,
        deviceId: String?,
        version: String,
        conversationId: String? = null,
        trigger: String? = null,
        /** messageId this envelope answers. Distinct from the conversation. */
        correlationId: String? = null,
    ): JSONObject {
        // Every source carries deviceType phone, outputs text and audio, and a private audience;
        // only clientVersion, deviceId and trigger vary per call.
        val source = JSONObject()
            .put("clientType", CLIENT_TYPE).put("clientVersion", version).put("deviceType", "phone")
            .put("outputs", JSONArray().put("text").put("audio")).put("audience", "private")
        // Null optional arguments are left out rather than written as JSON null, so readers see no
        // key at all.
        if (deviceId != null) source.put("deviceId", deviceId)
        if (trigger != null) source.put("trigger", trigger)
        // Each call draws a new messageId, so wrapping the same body twice gives two distinct
        // envelopes.
        val e = JSONObject()
            .put("schema", SCHEMA).put("messageId", newId()).put("sentAt", Instant.now().toString())
            .put("source", source).put("body", body)
        if (conversationId != null) e.put("conversationId", conversationId)
        if (correlationId != null) e.put("correlationId", correlationId)
        return e
    }

    // ---- body builders ----

    fun text(text: String) = JSONObject().put("kind", "utterance.text").put("text", text)

    /** Raw on-device audio, WAV-wrapped and base64'd. */
    fun audio(wav: ByteArray, sampleRate: Int) = JSONObject().put("kind", "utterance.audio")
        .put("format", "wav").put("sampleRate", sampleRate)
        .put("data", Base64.getEncoder().encodeToString(wav))

    /** A generic add-on's tool result. */
    fun toolResult(callId: String, result: String, isError: Boolean) = JSONObject()
        .put("kind", "tool.result").put("callId", callId).put("result", result)
        .put("isError", isError)

    /** A built-in `timer` control, sent up to the core. */
    fun timerControl(jobId: String?, action: String, minutes: Int? = null) = JSONObject()
        .put("kind", "timer.control").put("action", action)
        .also { if (jobId != null) it.put("jobId", jobId) }
        .also { if (minutes != null) it.put("minutes", minutes) }

    /** The "here" answer to a presence ask. */
    fun presenceHere(askId: String) = JSONObject().put("kind", "presence.here").put("askId", askId)

    /** Cancels the current turn. */
    fun cancel() = JSONObject().put("kind", "cancel").put("reason", "stopped on the phone")

    /**
     * The `device.skills` declaration: every installed add-on with its manifest text, its ICM
     * documents and, when present, its signatures.
     */
    fun deviceSkills(addons: List<InstalledAddon>): JSONObject {
        // One entry per installed add-on, in list order; an empty list still yields an empty
        // addons array.
        val skills = JSONArray()
        for (a in addons) {
            val icm = JSONObject()
            // Each ICM document name becomes a key of icm; if a name repeats, put keeps the later
            // body.
            for ((doc, body) in a.icm) icm.put(doc, body)
            // Add-ons without signatures send no signatures key at all.
            skills.put(
                JSONObject().put("manifest", a.manifestText).put("icm", icm)
                    .also { if (a.signatures != null) it.put("signatures", a.signatures) },
            )
        }
        return JSONObject().put("kind", "device.skills").put("addons", skills)
    }

    /** The body kind of an envelope JSON, or "" if malformed. */
    fun kind(envelope: JSONObject): String = envelope.optJSONObject("body")?.optString("kind").orEmpty()

    /** A base64 field of a body decoded, or null if it is missing, empty or invalid. */
    fun bytes(body: JSONObject, name: String): ByteArray? =
        body.optString(name, "").takeIf { it.isNotEmpty() }?.let { runCatching { Base64.getDecoder().decode(it) }.getOrNull() }
}
