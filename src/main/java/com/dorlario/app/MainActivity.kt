/*
 * Builds every view in code and switches between a pairing form and a chat screen, choosing first
 * by a pairing link in the launching intent and then by the stored paired flag. While resumed it
 * registers two listeners on Bus, and both post their work to the UI thread; onPause removes them
 * and stops any recording. Typed text and recorded audio go out through LinkService.send with a
 * conversation id that renews after 30 idle minutes. Incoming envelopes are sorted by body kind in
 * show, which adds or grows transcript bubbles and queues reply audio on the Player. Whether
 * messages is null tells which screen is showing.
 */
package com.dorlario.app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import org.json.JSONObject

/**
 * The whole UI, built in code: pairing, then a chat-style log of the
 * conversation with DORLARIO on the PC.
 */
class MainActivity : Activity() {

    /**
     * Both are set in onCreate before anything else reads them; prefs supplies the paired flag,
     * the server, the device name, the conversation id and the speak setting.
     */
    private lateinit var prefs: Prefs
    private lateinit var player: Player

    /**
     * Non-null only while the chat screen is built, because showPair clears it; onResume and say
     * use that to tell which screen is up.
     */
    private var messages: LinearLayout? = null
    private var scroll: ScrollView? = null
    private var input: EditText? = null
    private var micButton: TextView? = null
    private var statusView: TextView? = null

    /** Reply text arrives in chunks; each one grows its turn's bubble. */
    private val replies = mutableMapOf<String, TextView>()

    /**
     * Kept so a second tap on Talk can stop the recording, and so onPause can stop it too.
     */
    private var recorder: Recorder? = null
    /**
     * Held only in memory and starts at 0, so the first turn after the activity is created always
     * gets a new conversation id, since now minus 0 is far over 30 minutes.
     */
    private var lastTurnAt = 0L

    /** Set while a fresh link is being paired, so onResume does not undo it. */
    private var pairingFromLink = false

    /** Envelopes may arrive off the UI thread. */
    private val onEnvelope: (JSONObject) -> Unit = { env ->
        runOnUiThread { show(env) }
    }

    /**
     * On the pairing form statusView is null, so the status is dropped there; showChat reads
     * Bus.lastStatus to catch up.
     */
    private val onStatus: (String) -> Unit = { status ->
        runOnUiThread { statusView?.text = status }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = Prefs(this)
        player = Player(this)

        // The result for request code 1 is not handled in onRequestPermissionsResult, so a refusal
        // changes nothing here.
        if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
        }

        // A link takes priority over an existing pairing, so opening a link on a paired phone
        // still shows the pairing form.
        val link = PairLink.parse(intent?.dataString)
        when {
            link != null -> showPair(link)
            prefs.paired -> showChat()
            else -> showPair(null)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later reads of intent see this link, not the one the
        // activity started with.
        setIntent(intent)
        val link = PairLink.parse(intent.dataString)
        // An intent without a parsable link leaves the current screen as it is.
        if (link != null) showPair(link)
    }

    companion object {
        private const val SCAN = 11
    }

    @Deprecated("Activity results; the app uses no AndroidX")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A scan result only fills in the form; the user must still press Pair.
        if (requestCode == SCAN && resultCode == RESULT_OK && data != null) {
            val server = data.getStringExtra("server")
            val code = data.getStringExtra("code")
            if (server != null && code != null) showPair(PairLink(server, code))
        }
    }

    override fun onResume() {
        super.onResume()
        Bus.chatVisible = prefs.paired
        Bus.envelopes.add(onEnvelope)
        Bus.status.add(onStatus)
        // pairingFromLink keeps a form opened from a link from being replaced by the chat on
        // resume. Checking messages means the chat is built only once, so its transcript survives
        // a pause and resume.
        if (prefs.paired && !pairingFromLink) {
            if (messages == null) showChat()
            statusView?.text = Bus.lastStatus
            LinkService.start(this)
            WakeService.sync(this)
            // Look for a newer release each time the app comes forward.
            Updater.checkSoon(this)
        } else if (!prefs.paired && messages != null) {
            // Reached when the pairing was cleared while the chat was showing, for example from
            // Settings, so the form comes back.
            showPair(null)
        }
    }

    override fun onPause() {
        // Removing both listeners stops envelopes and status from reaching a paused activity;
        // onResume adds them again.
        Bus.chatVisible = false
        Bus.envelopes.remove(onEnvelope)
        Bus.status.remove(onStatus)
        recorder?.stop()
        super.onPause()
    }

    // ---- pairing -------------------------------------------------------

    private fun showPair(link: PairLink?) {
        // Marks that the chat is gone, so say adds no bubbles and onResume treats this as the
        // pairing screen.
        messages = null
        pairingFromLink = link != null
        val root = Ui.column(this, 24)

        root.addView(Ui.title(this, "DORLARIO", 30f))

        if (link != null) {
            root.addView(Ui.label(this,
                "Pair this phone with the DORLARIO at ${link.server}?"))
            if (prefs.paired) {
                root.addView(Ui.label(this,
                    "This phone is already paired. Pairing again replaces that.",
                    muted = true, size = 13f))
            }
        } else {
            root.addView(Ui.label(this, "Pair this phone with your DORLARIO. " +
                "On your PC, open Settings, Devices, and press Make a pairing " +
                "code. Then scan it, or type the address and code here.", muted = true))
            root.addView(Ui.button(this, "Scan the code") {
                startActivityForResult(Intent(this, ScanActivity::class.java), SCAN)
            }, Ui.spaced(this, 16))
        }

        // The address comes from the link when there is one, or else from the last stored server.
        val serverField = Ui.field(this, hint = "Address, like 192.168.2.3:5150",
            text = link?.server ?: prefs.server, kind = InputType.TYPE_CLASS_TEXT or
                InputType.TYPE_TEXT_VARIATION_URI)
        val codeField = Ui.field(this, hint = "Code, like K7PQ-4XY9",
            text = link?.code ?: "", kind = InputType.TYPE_CLASS_TEXT or
                InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS)
        val nameField = Ui.field(this, hint = "This phone's name",
            text = prefs.deviceName.ifEmpty { Pairing.defaultName() })

        val feedback = Ui.label(this, "")
        feedback.setTextColor(Ui.BAD)

        // The name is how DORLARIO refers to this phone in spoken commands.
        root.addView(serverField, Ui.spaced(this, 16))
        root.addView(codeField, Ui.spaced(this))
        root.addView(nameField, Ui.spaced(this))
        root.addView(Ui.label(this,
            "DORLARIO calls the phone by this name: \"ring my Pixel\".",
            muted = true, size = 13f))

        // Declared first so the click lambda can refer to the button it belongs to.
        lateinit var pair: Button
        pair = Ui.button(this, "Pair") {
            // Disabled until the background work reports back, so a second tap cannot start a
            // second pairing.
            pair.isEnabled = false
            feedback.text = "Pairing…"
            feedback.setTextColor(Ui.MUTED)
            // The field values are read here on the UI thread, before the worker thread starts.
            val server = serverField.text.toString()
            val code = codeField.text.toString()
            val name = nameField.text.toString()
            Thread {
                // failure holds the message of any exception that Pairing.pair throws, or a plain
                // line when it has none, and the add-on install runs only when it is null.
                val failure = runCatching {
                    Pairing.pair(this, server, code, name)
                }.exceptionOrNull()?.let { it.message ?: "The pairing didn't work. Try again." }
                // A failed install is ignored; pairing has already succeeded.
                if (failure == null) runCatching {
                    Addons(this).installAll(prefs.catalog)
                }
                // The result goes back to the UI thread, and the button is enabled again in both
                // outcomes.
                runOnUiThread {
                    pair.isEnabled = true
                    if (failure != null) {
                        feedback.text = failure
                        feedback.setTextColor(Ui.BAD)
                    } else {
                        pairingFromLink = false
                        // Starts the link service with the RECONNECT action string once pairing
                        // has worked.
                        LinkService.start(this, LinkService.RECONNECT)
                        // Set here because onResume does not run again after pairing finishes on
                        // this same screen.
                        Bus.chatVisible = true
                        showChat(justPaired = true)
                    }
                }
            }.start()
        }
        root.addView(pair, Ui.spaced(this, 16))
        root.addView(feedback, Ui.spaced(this))

        // Offered only when a link arrived while the phone was already paired; it goes back to the
        // existing chat and keeps the old pairing.
        if (link != null && prefs.paired) {
            root.addView(Ui.button(this, "Not now", primary = false) {
                pairingFromLink = false
                showChat()
            }, Ui.spaced(this))
        }

        val page = ScrollView(this)
        page.setBackgroundColor(Ui.BG)
        page.addView(root)
        setContentView(page)
        Ui.fitSystemBars(this)
    }

    // ---- the chat ------------------------------------------------------

    private fun showChat(justPaired: Boolean = false) {
        val root = Ui.column(this, 12)

        val header = Ui.row(this)
        header.addView(Ui.title(this, "DORLARIO"),
            LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        header.addView(Ui.button(this, "Settings", primary = false) {
            startActivity(Intent(this, SettingsActivity::class.java))
        })
        root.addView(header)

        statusView = Ui.label(this, Bus.lastStatus, muted = true, size = 13f)
        root.addView(statusView)

        val hud = HudView(this)
        val hudLp = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            Ui.dp(this, 180))
        hudLp.topMargin = Ui.dp(this, 4)
        root.addView(hud, hudLp)

        // The scroll view has weight 1, so it fills the height left between the header, the HUD
        // and the input bar.
        messages = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        scroll = ScrollView(this).apply { addView(messages); isFillViewport = true }
        root.addView(scroll,
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))

        if (justPaired) {
            say("Paired. Try \"set a timer for 2 minutes\", or say \"find my phone\" " +
                "to your PC. To let DORLARIO lock this phone, open Settings, Lock " +
                "the phone.", mine = false)
        }

        val bar = Ui.row(this)
        input = Ui.field(this, hint = "Type to DORLARIO").apply {
            imeOptions = EditorInfo.IME_ACTION_SEND
            setSingleLine(true)
            // Both the keyboard's send action and a hardware Enter call sendText; returning true
            // marks the event as handled.
            setOnEditorActionListener { _, action, event ->
                if (action == EditorInfo.IME_ACTION_SEND ||
                    event?.keyCode == KeyEvent.KEYCODE_ENTER) { sendText(); true } else false
            }
        }
        bar.addView(input, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        micButton = Ui.button(this, "Talk") { toggleMic() }
        bar.addView(micButton, LinearLayout.LayoutParams(Ui.dp(this, 96),
            Ui.dp(this, 52)).apply { leftMargin = Ui.dp(this@MainActivity, 8) })
        root.addView(bar, Ui.spaced(this))

        setContentView(root)
        Ui.fitSystemBars(this)
    }

    /**
     * Turns share a conversation id until half an hour passes without one;
     * then a new id starts.
     */
    private fun conversation(): String {
        val now = System.currentTimeMillis()
        // For example, with the last turn at 10:00, a turn at 10:31 is 31 minutes later, more than
        // 30, so it gets a new id. A turn at 10:29 keeps the id and moves lastTurnAt, so the
        // window slides forward with each turn.
        if (prefs.conversationId == null || now - lastTurnAt > 30 * 60 * 1000L) {
            prefs.conversationId = Envelope.newId()
        }
        lastTurnAt = now
        return prefs.conversationId!!
    }

    private fun sendText() {
        // The text is trimmed, so blank input sends nothing and leaves the field as it was.
        val text = input?.text?.toString()?.trim() ?: return
        if (text.isEmpty()) return
        input?.setText("")
        // The bubble is shown before sending, so it stays in the transcript even when send returns
        // false and the error bubble follows it.
        say(text, mine = true)
        val sent = LinkService.send(this, Envelope.text(text), conversation(), "text")
        if (!sent) say("Not connected yet. Try again in a moment.", mine = false, bad = true)
    }

    // ---- talking from the phone's own mic -----------------------------

    private fun toggleMic() {
        val rec = recorder
        // A second tap while recording only stops the recorder; onDone then restores the button
        // and the wake detector.
        if (rec?.recording == true) {
            rec.stop()
            return
        }
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) !=
            PackageManager.PERMISSION_GRANTED) {
            // Request code 2 sends the result to onRequestPermissionsResult, which calls toggleMic
            // again when access is granted, so the first tap still starts listening.
            requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), 2)
            return
        }
        // Stop any reply still playing before listening.
        player.stop()
        micButton?.text = "Stop"
        // The wake detector pauses while this recording runs.
        WakeService.paused = true
        Face.startListening()
        // How long a pause ends the utterance comes from the listen-patience setting.
        val patience = Endpointer.patience(Prefs(this).listenPatience)
        // onDone gets the recorded WAV bytes, or null when nothing was heard; the bytes are sent
        // with the recorder's sample rate and the "button" source tag.
        recorder = Recorder(
            patienceMillis = patience,
            onDone = { wav ->
                Face.stopListening(wav != null)
                WakeService.paused = false
                micButton?.text = "Talk"
                if (wav == null) statusView?.text = "I didn't hear anything."
                else {
                    val sent = LinkService.send(this, Envelope.audio(wav, Recorder.RATE),
                        conversation(), "button")
                    if (!sent) say("Not connected yet. Try again in a moment.",
                        mine = false, bad = true)
                }
            },
            onLevel = { rms -> Face.micLevel(rms) },
        ).also { it.start() }
        statusView?.text = "Listening…"
    }

    override fun onRequestPermissionsResult(requestCode: Int,
                                            permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the mic request (code 2) is handled, and only when its first result is a grant.
        if (requestCode == 2 && grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED)
            toggleMic()
    }

    // ---- the transcript ------------------------------------------------

    private fun say(text: String, mine: Boolean, bad: Boolean = false): TextView {
        // When no chat is built, it returns a detached TextView, so callers still get a view but
        // nothing is shown.
        val messages = messages ?: return TextView(this)
        val bubble = Ui.bubble(this, text, mine)
        if (bad) bubble.setTextColor(Ui.BAD)
        val lp = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT)
        lp.topMargin = Ui.dp(this, 6)
        lp.gravity = if (mine) Gravity.END else Gravity.START
        messages.addView(bubble, lp)
        // Posted so the scroll runs after layout has measured the new bubble; scrolling at once
        // would stop short of it.
        scroll?.post { scroll?.fullScroll(View.FOCUS_DOWN) }
        return bubble
    }

    private fun show(env: JSONObject) {
        val body = env.optJSONObject("body") ?: return
        // Chunks are grouped by correlationId and fall back to conversationId when that is empty;
        // the result is the key in replies.
        val turn = env.optString("correlationId").ifEmpty { env.optString("conversationId") }
        when (body.optString("kind")) {
            "utterance.text" -> if (body.optBoolean("isTranscript"))
                say(body.optString("text"), mine = true)

            // One bubble per turn, grown as the chunks arrive.
            "reply.text-chunk" -> {
                val delta = body.optString("text")
                val bubble = replies[turn]
                // For chunks "Hel" and then "lo" with final set, the first creates a bubble "Hel"
                // and the second appends to make "Hello". The final flag removes the key, so a
                // later reply on the same turn starts a new bubble. An empty first chunk creates
                // no bubble, so the next non-empty chunk starts it.
                if (bubble == null) {
                    if (delta.isNotEmpty()) replies[turn] = say(delta, mine = false)
                } else {
                    bubble.append(delta)
                    scroll?.post { scroll?.fullScroll(View.FOCUS_DOWN) }
                }
                // The key is removed even when no bubble was ever made for the turn.
                if (body.optBoolean("final")) replies.remove(turn)
            }

            "reply.audio" -> if (prefs.speak) Envelope.bytes(body, "data")?.let { player.enqueue(it) }

            "announce" -> {
                val text = body.optString("text")
                // Announcements always add a bubble; only their audio depends on the ring flag and
                // the speak setting.
                say(text, mine = false)
                // A ring plays no spoken audio.
                if (!body.optBoolean("ring") && prefs.speak)
                    Envelope.bytes(body, "audio")?.let { player.enqueue(it) }
            }

            "state" -> statusView?.text = when (body.optString("state")) {
                "hearing", "Hearing" -> "Hearing…"
                "thinking", "Thinking" -> "Thinking…"
                "speaking", "Speaking" -> "Speaking"
                else -> Bus.lastStatus
            }

            "error" -> {
                // Add-on refusals are not shown as errors.
                if (body.optString("code") != "addon-refused")
                    // Any other error code is shown as a bubble in the error color, using the
                    // envelope's message text.
                    say(body.optString("message"), mine = false, bad = true)
            }
        }
    }
}
