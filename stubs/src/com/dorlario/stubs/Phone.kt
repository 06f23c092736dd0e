/*
 * Stand-in for the phone (a device can't be had here): runs the real app under Robolectric as the
 * system would, and gives a person a console to use it. Robolectric records the activities,
 * services and broadcasts that the app starts and runs none by itself; this console starts them
 * for real, idles the main looper by real time, feeds the microphone from WAV files, paces and
 * reports the speaker, answers the system's consents, and prints the screen after each typed line.
 * Start.kt runs it.
 */
package com.dorlario.stubs

import android.app.Activity
import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.app.admin.DevicePolicyManager
import android.app.role.RoleManager
import android.content.BroadcastReceiver
import android.content.AttributionSource
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.media.AudioAttributes
import android.media.AudioTrack
import android.net.Uri
import android.os.Binder
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.service.voice.VoiceInteractionSession
import android.speech.IRecognitionListener
import android.speech.RecognitionService
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.dorlario.app.AssistSessionService
import com.dorlario.app.Bus
import com.dorlario.app.DorlarioRecognizer
import com.dorlario.app.Face
import com.dorlario.app.MainActivity
import com.dorlario.app.Prefs
import com.dorlario.app.Ui
import java.io.File
import java.io.FileOutputStream
import java.lang.reflect.Proxy
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.function.Consumer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadow.api.Shadow

/**
 * Drives the app under Robolectric from console lines. console() stores the catalog setting, hooks
 * the microphone and speaker, adds three launcher apps, launches MainActivity, and reads stdin on
 * a daemon thread into a queue. Every 100 ms it ticks; after each typed line it runs command(),
 * settles for 800 ms and prints the screen. tick() idles the main looper by the real time gone, up
 * to ten rounds. Each round drains the services, activities and permission requests that
 * Robolectric recorded, then report() prints what changed. The stack holds activity controllers
 * bottom first, and requests maps a child to the request that started it for a result, so
 * finishing the child delivers that result.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [SystemInstaller::class])
class Phone {
    private val app = RuntimeEnvironment.getApplication()
    private val here = File(System.getenv("DORLARIO_CWD") ?: ".")

    /** Open activities, bottom first, and the request that started each one for a result. */
    private val stack = mutableListOf<ActivityController<out Activity>>()
    private val requests = mutableMapOf<Activity, ShadowActivity.IntentForResult>()
    private val asked = mutableSetOf<ShadowActivity.PermissionsRequest>()
    private val services = mutableMapOf<String, ServiceController<Service>>()
    private var startId = 0
    private var session: VoiceInteractionSession? = null

    private val lines = LinkedBlockingQueue<String>()
    private var lastTick = now()
    private var status = ""
    private var notes = mapOf<String, String>()
    private var chat = listOf<String>()

    /** What the microphone hears next: 16 kHz mono samples, then quiet. */
    private val micQueue = LinkedBlockingQueue<Short>()

    /** What each speaker track has played, and when it last wrote. */
    private class Played(val rate: Int, val channels: Int, val usage: Int) {
        val bytes = java.io.ByteArrayOutputStream()
        @Volatile var last = now()
    }
    private val playing = ConcurrentHashMap<AudioTrack, Played>()
    private var lastClip: Played? = null

    @Test
    fun console() {
        Prefs(app).catalog = System.getProperty("dorlario.catalogUrl").orEmpty()
        ShadowAudioRecord.setSourceProvider { mic }
        ShadowAudioTrack.addAudioDataListener(speaker)
        // The phone's other apps, as its launcher lists them.
        for (label in listOf("Maps", "Camera", "Clock")) shadowOf(app.packageManager).addResolveInfoForIntent(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), ResolveInfo().apply {
                nonLocalizedLabel = label
                activityInfo = ActivityInfo().apply { packageName = "com.example.${label.lowercase()}"; name = "$packageName.Main" }
            })
        launch(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity::class.java))
        Thread({
            val input = System.`in`.bufferedReader()
            while (true) lines.put(input.readLine() ?: break)
            lines.put(END)
        }, "console").apply { isDaemon = true; start() }
        println(HELP)
        settle(1000)
        screen()
        while (true) {
            val line = lines.poll(100, TimeUnit.MILLISECONDS)
            tick()
            if (line == null || line.isBlank()) continue
            if (line == END) break
            if (System.console() == null) println("> $line")
            runCatching { if (!command(line.trim())) return }.onFailure { println("phone: that failed: ${(it as? java.lang.reflect.InvocationTargetException)?.targetException ?: it}") }
            settle(800)
            screen()
        }
    }

    /** One typed line; false ends the console. */
    private fun command(line: String): Boolean {
        val verb = line.substringBefore(' ').lowercase()
        val rest = line.substringAfter(' ', "").trim()
        when (verb) {
            "tap" -> tap(rest)
            "type" -> type(rest.substringBefore('=').trim(), rest.substringAfter('=', "").trim())
            "back" -> top()?.get()?.onBackPressed() ?: println("phone: nothing is open")
            "open" -> launch(Intent(Intent.ACTION_VIEW, Uri.parse(rest)).addCategory(Intent.CATEGORY_BROWSABLE))
            "mic" -> mic(rest)
            "notes" -> notifications().forEach { (n, _) -> println("  $n") }
            "act" -> act(rest.substringBefore('/').trim(), rest.substringAfter('/', "").trim())
            "shot" -> shot(rest)
            "assist" -> assist()
            "recognize" -> recognize(rest)
            "core" -> (System.getProperties()["dorlario.core"] as? Consumer<*>)
                ?.let { @Suppress("UNCHECKED_CAST") (it as Consumer<String>).accept(rest) }
            "wait" -> settle(((rest.toDoubleOrNull() ?: 1.0) * 1000).toLong())
            "speaker" -> lastClip?.let { clip ->
                val wav = Wave.wrap(clip.bytes.toByteArray(), clip.rate, clip.channels)
                file(rest).writeBytes(wav)
                println("phone: saved ${wav.size} bytes to ${file(rest)}")
            } ?: println("phone: the speaker has played nothing yet")
            "quit", "exit" -> return false
            else -> println(HELP)
        }
        return true
    }

    // ---- time and the system's part ----------------------------------------

    /** Runs the phone for this much real time. */
    private fun settle(millis: Long) {
        val end = now() + millis
        while (now() < end) { Thread.sleep(50); tick() }
    }

    /** Idles the main looper by the real time gone, then does what the system would. */
    private fun tick() {
        repeat(10) {
            val t = now()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(maxOf(0, t - lastTick)))
            lastTick = t
            if (!services() && !activities() && !permissions()) return@repeat report()
        }
        report()
    }

    private fun services(): Boolean {
        val shadow = shadowOf(app)
        var did = false
        while (true) {
            val intent = shadow.nextStartedService ?: break
            did = true
            val name = intent.component?.className ?: continue
            val controller = services.getOrPut(name) {
                @Suppress("UNCHECKED_CAST")
                Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create()
            }
            controller.withIntent(intent).startCommand(0, ++startId)
        }
        while (true) {
            val intent = shadow.nextStoppedService ?: break
            did = true
            services.remove(intent.component?.className)?.destroy()
        }
        for ((name, c) in services.toMap()) if (shadowOf(c.get()).isStoppedBySelf) { services.remove(name)?.destroy(); did = true }
        return did
    }

    private fun activities(): Boolean {
        var did = false
        while (true) {
            val intent = shadowOf(app).nextStartedActivity ?: break
            did = true
            val from = top()?.get()
            val forResult = from?.let { shadowOf(it).peekNextStartedActivityForResult() }
                ?.takeIf { it.intent.filterEquals(intent) }?.also { shadowOf(from).nextStartedActivityForResult }
            launch(intent, forResult)
        }
        while (top()?.get()?.isFinishing == true) {
            did = true
            val done = stack.removeAt(stack.lastIndex)
            val child = done.get()
            done.pause().stop().destroy()
            val under = top()
            if (under == null) { println("phone: the app has closed; `open` a link to bring it back"); break }
            requests.remove(child)?.let { shadowOf(under.get()).receiveResult(it.intent, shadowOf(child).resultCode, shadowOf(child).resultIntent) }
            under.restart().resume().topActivityResumed(true)
        }
        return did
    }

    /** Grants what the app asks for, as a user who says yes. */
    private fun permissions(): Boolean {
        val a = top()?.get() ?: return false
        val ask = shadowOf(a).lastRequestedPermission ?: return false
        if (!asked.add(ask)) return false
        println("phone: the app asks for ${ask.requestedPermissions.joinToString { it.substringAfterLast('.') }}; allowed")
        // Each request is answered once and always with a grant; Android shows its permission
        // dialog, where the user may deny.
        shadowOf(app).grantPermissions(*ask.requestedPermissions)
        a.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions,
            IntArray(ask.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        return true
    }

    /** Starts an activity as the system would; MainActivity is singleTask. */
    private fun launch(intent: Intent, forResult: ShadowActivity.IntentForResult? = null) {
        val info = if (intent.component != null) intent.component!!.className
            else app.packageManager.resolveActivity(intent, 0)?.activityInfo?.takeIf { it.packageName == app.packageName }?.name
        if (intent.action == PackageManager.ACTION_REQUEST_PERMISSIONS) return   // answered in permissions()
        if (intent.action == SystemInstaller.CONFIRM) {
            println("phone: the system asks to confirm the update; confirmed")
            SystemInstaller.confirmed()
            return
        }
        if (intent.action == android.provider.Settings.ACTION_VOICE_INPUT_SETTINGS ||
            intent.action == android.provider.Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS) {
            // Opening either settings screen gives the app the assistant role at once in this
            // stub; Android opens the screen, and the role changes only if the user picks the app.
            shadowOf(app.getSystemService(RoleManager::class.java)).addHeldRole(RoleManager.ROLE_ASSISTANT)
            println("phone: the system's assistant setting opens; DORLARIO is chosen")
            return
        }
        if (intent.action == android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION) {
            // Overlay permission is granted as soon as its settings screen is asked for, with no
            // screen shown; Android leaves it to the user's toggle.
            ShadowSettings.setCanDrawOverlays(true)
            println("phone: the app asks to show over other apps; allowed")
            return
        }
        if (intent.action == DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN) {
            @Suppress("DEPRECATION") val admin = intent.getParcelableExtra<ComponentName>(DevicePolicyManager.EXTRA_DEVICE_ADMIN)!!
            // The admin becomes active without the confirmation screen Android shows, so the user
            // never declines here.
            shadowOf(app.getSystemService(DevicePolicyManager::class.java)).setActiveAdmin(admin)
            println("phone: the app asks to be a device admin; allowed")
            return
        }
        // Activities of other packages are only printed and never started, unlike Android, which
        // would open that app.
        if (info == null || !info.startsWith(app.packageName)) {
            println("phone: that opens another app: ${intent.action ?: ""} ${intent.dataString ?: intent.component?.flattenToShortString() ?: ""}")
            return
        }
        val single = stack.indexOfFirst { it.get().javaClass.name == info }
        if (info == MainActivity::class.java.name && single >= 0) {
            while (stack.size > single + 1) stack.removeAt(stack.lastIndex).pause().stop().destroy()
            stack[single].newIntent(intent)
            return
        }
        top()?.pause()
        @Suppress("UNCHECKED_CAST")
        val c = Robolectric.buildActivity(Class.forName(info) as Class<Activity>, intent).setup()
        stack.getOrNull(stack.lastIndex)?.stop()
        stack += c
        if (forResult != null) requests[c.get()] = forResult
    }

    private fun top() = stack.lastOrNull()

    // ---- what a person sees -------------------------------------------------

    /** The shown windows, top last: the top activity and any overlay, dialog or session. */
    private fun windows(): List<View> {
        val all = runCatching {
            val g = WindowManagerGlobal.getInstance()
            val f = WindowManagerGlobal::class.java.getDeclaredField("mViews").apply { isAccessible = true }
            @Suppress("UNCHECKED_CAST") (f.get(g) as List<View>).toList()
        }.getOrDefault(emptyList())
        val decors = stack.map { it.get().window.decorView }.toSet()
        val topDecor = top()?.get()?.window?.decorView
        return listOfNotNull(topDecor) + all.filter { it !in decors && it.isShown }
    }

    private fun screen() {
        for (w in windows()) {
            val name = if (w == top()?.get()?.window?.decorView) top()!!.get().javaClass.simpleName else "window ${w.javaClass.simpleName}"
            println("--- $name ---")
            val out = mutableListOf<String>()
            texts(w, out)
            out.forEach { println("  $it") }
        }
        println("--- status: ${Bus.lastStatus}")
    }

    private fun texts(v: View, out: MutableList<String>) {
        if (v.visibility != View.VISIBLE) return
        when {
            v is EditText -> out += "<${v.hint}: ${v.text}>"
            v is Button -> out += "[${v.text}]" + if (v.isEnabled) "" else " (not now)"
            v is TextView -> if (v.text.isNotEmpty()) out += (if (v.currentTextColor == Ui.BAD) "(red) " else "") + v.text
            v.javaClass.simpleName == "HudView" -> out += "(face: ${Face.state.name.lowercase()})"
            v is ViewGroup -> for (i in 0 until v.childCount) texts(v.getChildAt(i), out)
        }
    }

    /** Chat bubbles: the texts in a scrolled list that isn't the whole page. */
    private fun bubbles(): List<String> {
        val out = mutableListOf<String>()
        fun walk(v: View, nested: Boolean) {
            if (v is ScrollView && nested) {
                val list = v.getChildAt(0) as? LinearLayout ?: return
                for (i in 0 until list.childCount) (list.getChildAt(i) as? TextView)?.let { b ->
                    val mine = (b.layoutParams as? LinearLayout.LayoutParams)?.gravity == android.view.Gravity.END
                    out += (if (mine) "you: " else "DORLARIO: ") + (if (b.currentTextColor == Ui.BAD) "(red) " else "") + b.text
                }
            } else if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i), true)
        }
        top()?.get()?.findViewById<ViewGroup>(android.R.id.content)?.getChildAt(0)?.let { walk(it, false) }
        return out
    }

    private fun notifications(): List<Pair<String, Notification>> =
        app.getSystemService(NotificationManager::class.java)!!.activeNotifications.map { s ->
            val n = s.notification
            val title = n.extras.getCharSequence(Notification.EXTRA_TITLE)
            val text = n.extras.getCharSequence(Notification.EXTRA_TEXT)
            val actions = n.actions.orEmpty().joinToString("") { " [${it.title}]" }
            "#${s.id} (${n.channelId}) $title${text?.let { ": $it" } ?: ""}$actions" to n
        }

    /** Prints what changed in status, chat, notifications and on the speaker. */
    private fun report() {
        if (Bus.lastStatus != status) { status = Bus.lastStatus; println("status: $status") }
        val now = bubbles()
        for (i in now.indices) if (i >= chat.size || chat[i] != now[i]) {
            if (i < chat.size && !now[i].startsWith(chat[i])) println("chat: (changed) ${now[i]}") else println("chat: ${now[i]}")
        }
        chat = now
        val shown = notifications().associate { (line, _) -> line.substringBefore(' ') to line }
        for ((id, line) in shown) if (notes[id] != line) println("notification: $line")
        for (id in notes.keys - shown.keys) println("notification gone: ${notes[id]}")
        notes = shown
        val keyguard = app.getSystemService(KeyguardManager::class.java)
        // A locked keyguard is unlocked again at the next report; on a phone it stays locked until
        // the user unlocks it.
        if (keyguard.isKeyguardLocked) { println("phone: the screen locked; it unlocks again"); shadowOf(keyguard).setKeyguardLocked(false) }
        for ((track, p) in playing) if (now() - p.last > 400) {
            playing.remove(track)
            val seconds = p.bytes.size().toDouble() / (p.rate * p.channels * 2)
            println("speaker: played %.2f s of %s sound (%d Hz)".format(seconds, usage(p.usage), p.rate))
            lastClip = p
        }
    }

    private fun usage(u: Int) = when (u) {
        AudioAttributes.USAGE_ALARM -> "alarm"
        AudioAttributes.USAGE_ASSISTANT -> "assistant"
        AudioAttributes.USAGE_NOTIFICATION, AudioAttributes.USAGE_NOTIFICATION_RINGTONE -> "notification"
        else -> "media"
    }

    // ---- the person's hands ---------------------------------------------------

    private fun all(): List<View> {
        val out = mutableListOf<View>()
        fun walk(v: View) {
            if (!v.isShown) return
            out += v
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        windows().forEach(::walk)
        return out.reversed()
    }

    private fun tap(text: String) {
        val views = all().filterIsInstance<TextView>().filter { it !is EditText }
        val v = views.firstOrNull { it.text.toString().equals(text, true) }
            ?: views.firstOrNull { it.text.toString().contains(text, true) }
            ?: return println("phone: nothing on screen says \"$text\"")
        var target: View? = v
        while (target != null && !target.isClickable) target = target.parent as? View
        if (target == null) return println("phone: \"${v.text}\" can't be tapped")
        if (!target.isEnabled) return println("phone: \"${v.text}\" is greyed out")
        target.performClick()
    }

    /** Types into the field with that hint; a field whose key is Send then sends. */
    private fun type(hint: String, text: String) {
        val f = all().filterIsInstance<EditText>().firstOrNull { it.hint?.toString()?.startsWith(hint, true) == true }
            ?: return println("phone: no field's hint starts with \"$hint\"")
        f.requestFocus()
        f.setText(text)
        if (f.imeOptions and EditorInfo.IME_MASK_ACTION == EditorInfo.IME_ACTION_SEND) f.onEditorAction(EditorInfo.IME_ACTION_SEND)
    }

    private fun act(title: String, action: String) {
        val n = notifications().map { it.second }.firstOrNull {
            (it.extras.getCharSequence(Notification.EXTRA_TITLE)?.toString()?.contains(title, true) == true ||
                it.extras.getCharSequence(Notification.EXTRA_TEXT)?.toString()?.contains(title, true) == true) &&
                (action.isEmpty() || it.actions.orEmpty().any { a -> a.title.toString().equals(action, true) })
        } ?: return println("phone: no notification says \"$title\"" + if (action.isEmpty()) "" else " with $action")
        val pi = if (action.isEmpty()) n.contentIntent else n.actions.orEmpty().firstOrNull { it.title.toString().equals(action, true) }?.actionIntent
        pi ?: return println("phone: that notification has no ${action.ifEmpty { "tap" }}")
        if (n.flags and Notification.FLAG_AUTO_CANCEL != 0 && action.isEmpty())
            app.getSystemService(NotificationManager::class.java)!!.activeNotifications
                .firstOrNull { it.notification === n }?.let { app.getSystemService(NotificationManager::class.java)!!.cancel(it.tag, it.id) }
        send(pi)
    }

    /** Delivers a pending intent as the system does: broadcasts reach the app's receiver. */
    private fun send(pi: PendingIntent) {
        val shadow = shadowOf(pi)
        if (shadow.isBroadcast) {
            val intent = shadow.savedIntent
            // The receiver is built fresh, and onReceive runs on this thread with the application
            // as context instead of being delivered by the system, so goAsync gives null here.
            val receiver = Class.forName(intent.component?.className ?: return pi.send()).getDeclaredConstructor().newInstance() as BroadcastReceiver
            receiver.onReceive(app, intent)
        } else pi.send()
    }

    /**
     * Opens the assistant's session as the system does for the default assistant: a stand-in for
     * the system's voice interaction service creates, shows, hides and ends it.
     */
    private fun assist() {
        session?.let { call(it, "doHide"); call(it, "doDestroy") }
        val service = Robolectric.buildService(AssistSessionService::class.java).create().get()
        val s = service.onNewSession(Bundle())
        val system = Class.forName("com.android.internal.app.IVoiceInteractionManagerService")
        val stand = Proxy.newProxyInstance(system.classLoader, arrayOf(system)) { _, m, _ ->
            when (m.name) {
                "hideSessionFromSession" -> { Handler(Looper.getMainLooper()).post { call(s, "doHide") }; true }
                "finish" -> { Handler(Looper.getMainLooper()).post { call(s, "doHide"); call(s, "doDestroy"); session = null }; null }
                else -> when (m.returnType) {
                    java.lang.Boolean.TYPE -> false
                    java.lang.Integer.TYPE -> 0
                    java.lang.Long.TYPE -> 0L
                    java.lang.Float.TYPE -> 0f
                    else -> null
                }
            }
        }
        call(s, "doCreate", stand, Binder())
        call(s, "doShow", Bundle(), VoiceInteractionSession.SHOW_WITH_ASSIST, null)
        session = s
    }

    /**
     * Another app asks for speech recognition; the system hands its session to DORLARIO's
     * recognizer, which relays it to the phone's own on-device recognizer. That one hears TEXT
     * (nothing when it is empty), and the other app is told what came back.
     */
    private fun recognize(text: String) {
        val service = Robolectric.buildService(DorlarioRecognizer::class.java).create().get()
        val client = Proxy.newProxyInstance(IRecognitionListener::class.java.classLoader, arrayOf(IRecognitionListener::class.java)) { _, m, args ->
            val arg = args?.firstOrNull()
            if (m.name.startsWith("on")) println("recognizer: the other app gets ${m.name} " +
                ((arg as? Bundle)?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION) ?: arg ?: ""))
            null
        } as IRecognitionListener
        val callback = RecognitionService.Callback::class.java
            .getDeclaredConstructor(RecognitionService::class.java, IRecognitionListener::class.java, AttributionSource::class.java)
            .apply { isAccessible = true }.newInstance(service, client, app.attributionSource)
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true)
        DorlarioRecognizer::class.java.getDeclaredMethod("onStartListening", Intent::class.java, RecognitionService.Callback::class.java)
            .apply { isAccessible = true }.invoke(service, Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), callback)
        val own = Shadow.extract<ShadowSpeechRecognizer>(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        own.triggerOnReadyForSpeech(Bundle())
        if (text.isEmpty()) own.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH)
        else own.triggerOnResults(Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text)) })
        service.onDestroy()
    }

    private fun call(target: Any, name: String, vararg args: Any?) {
        val m = VoiceInteractionSession::class.java.declaredMethods.first { it.name == name && it.parameterCount == args.size }
        m.isAccessible = true
        m.invoke(target, *args)
    }

    private fun shot(name: String) {
        val w = windows().lastOrNull() ?: return println("phone: nothing is shown")
        if (w.width == 0 || w.height == 0) return println("phone: the screen has no size yet")
        val bitmap = Bitmap.createBitmap(w.width, w.height, Bitmap.Config.ARGB_8888)
        w.draw(Canvas(bitmap))
        FileOutputStream(file(name)).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("phone: drew ${w.width}x${w.height} to ${file(name)}")
    }

    // ---- microphone and speaker -------------------------------------------------

    private fun mic(name: String) {
        val wav = file(name).readBytes()
        val fmt = Wave.chunk(wav, "fmt ")
        val data = Wave.chunk(wav, "data")
        val bb = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN)
        if (fmt == null || data == null || bb.getShort(fmt.first + 2).toInt() != 1 || bb.getInt(fmt.first + 4) != 16000 ||
            bb.getShort(fmt.first + 14).toInt() != 16) {
            return println("phone: the microphone takes 16 kHz mono 16-bit WAV (sox in.wav -r 16000 -c 1 -b 16 out.wav)")
        }
        for (i in 0 until data.second / 2) micQueue.put(bb.getShort(data.first + 2 * i))
        println("phone: the microphone hears ${name} next (%.1f s)".format(data.second / 32000.0))
    }

    /** The microphone: queued samples, then quiet, at the pace of real time. */
    private val mic = object : ShadowAudioRecord.AudioRecordSource {
        override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
            // isBlocking is ignored and the full requested size is always returned; an empty queue
            // reads as zeros, unlike a real AudioRecord, which reads the hardware.
            for (i in 0 until sizeInShorts) audioData[offsetInShorts + i] = micQueue.poll() ?: 0
            Thread.sleep(sizeInShorts * 1000L / 16000)
            return sizeInShorts
        }
    }

    /** The speaker takes as long as the sound lasts, and keeps what it played. */
    private val speaker = ShadowAudioTrack.OnAudioDataWrittenListener { track, bytes, format ->
        val p = playing.getOrPut(track) {
            Played(format.sampleRate, format.channelCount, track.audioAttributes.usage)
        }
        p.bytes.write(bytes)
        p.last = now()
        try {
            Thread.sleep(bytes.size * 1000L / (p.rate * p.channels * 2))
        } catch (_: InterruptedException) {
            Thread.currentThread().interrupt()
        }
        p.last = now()
    }

    private fun file(name: String) = File(name).let { if (it.isAbsolute) it else File(here, name) }

    companion object {
        private const val END = "\u0000end"

        /** Real time: System's clock is Robolectric's inside the sandbox. */
        private fun now() = Instant.now().toEpochMilli()

        private const val HELP = """phone: tap TEXT | type HINT = TEXT | back | open URI | mic FILE.wav | notes |
  act TITLE / ACTION | shot FILE.png | assist | recognize [TEXT] | core COMMAND | wait SECONDS | speaker FILE.wav | quit"""
    }
}
