/*
 * Tests add-on and app updates against a local JDK HttpServer that serves the files map by request
 * path and returns 404 for any other path. catalog() writes a catalog.json naming the Tools add-on
 * and, if asked, an app release, and pack() builds the add-on's zip. The tests drive
 * SettingsActivity's Check now button, Updater, ActionReceiver and InstallReceiver, then inspect
 * screen texts, notifications and started services. The constructor points prefs.catalog at the
 * server, and the server is stopped after each test.
 */
package com.dorlario.app

import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageInstaller
import android.widget.Button
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdatesTest {
    private val app = RuntimeEnvironment.getApplication()
    private val notes = app.getSystemService(NotificationManager::class.java)
    private val prefs = Prefs(app)

    /** A catalog server: what it serves by path, and how often catalog.json was asked for. */
    private val files = ConcurrentHashMap<String, ByteArray>()
    private val asked = AtomicInteger()
    /**
     * Port 0 lets the system choose a free port, and a backlog of 0 leaves the queue length to the
     * system default.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { x ->
            if (x.requestURI.path == "/catalog.json") asked.incrementAndGet()
            val body = files[x.requestURI.path]
            // A length of -1 sends the headers with no body. On 200, the exact byte count is
            // declared before the body is written.
            if (body == null) x.sendResponseHeaders(404, -1)
            else { x.sendResponseHeaders(200, body.size.toLong()); x.responseBody.use { it.write(body) } }
            x.close()
        }
        start()
    }
    private val base = "http://127.0.0.1:${server.address.port}/"

    init { prefs.catalog = base }

    @After fun stop() = server.stop(0)

    /**
     * The zip holds a single dorlario.json manifest that gives the add-on's id, kind and version
     * and one tool.
     */
    private fun pack(version: String): ByteArray {
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { z ->
            z.putNextEntry(ZipEntry("dorlario.json"))
            z.write("""{"id":"tools","kind":"phone-skills","name":"Tools","version":"$version","tools":[{"name":"ring"}]}""".toByteArray())
        }
        return out.toByteArray()
    }

    /** Serves a catalog with the Tools add-on at this version (digest and size of pkg) and an app release. */
    private fun catalog(version: String, pkg: ByteArray = pack(version), release: String? = null, apk: ByteArray = ByteArray(0)) {
        files["/tools-$version.zip"] = pkg
        // The app file always serves "the app". The release digest is taken from apk, so any other
        // apk bytes make the downloaded app fail its check.
        files["/app.apk"] = "the app".toByteArray()
        val doc = JSONObject().put("addons", JSONArray().put(JSONObject().put("id", "tools").put("kind", "phone-skills")
            .put("name", "Tools").put("version", version).put("url", "tools-$version.zip")
            .put("sha256", Addons.sha256(pack(version))).put("size", pkg.size)))
        if (release != null) doc.put("dorlario", JSONObject().put("version", release).put("downloads", JSONArray()
            .put(JSONObject().put("platform", "android").put("url", "app.apk").put("sha256", Addons.sha256(apk)))))
        files["/catalog.json"] = doc.toString().toByteArray()
    }

    private fun checkNow(settings: SettingsActivity): List<String> {
        TestCore.find(settings, Button::class.java, "Check now").performClick()
        // The button stays disabled while a check runs, so its being enabled again marks the end
        // of the check.
        TestCore.until("the check") { TestCore.find(settings, Button::class.java, "Check now").isEnabled }
        return TestCore.texts(settings)
    }

    private fun note(id: Int) = notes.activeNotifications.firstOrNull { it.id == id }?.notification

    @Test
    fun pairingsAddonsAreListedAndRemoveReadvertises() {
        catalog("1.0.0")
        // installAll returns one line for each change it made.
        assertEquals(listOf("Installed Tools 1.0.0."), Addons(app).installAll(prefs.catalog))
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        assertTrue("Tools 1.0.0" in TestCore.texts(settings))
        TestCore.find(settings, Button::class.java, "Remove Tools").performClick()
        assertTrue(Addons(app).installed().isEmpty())
        // Removing an add-on must ask LinkService to advertise again, so that the core learns the
        // skill is gone.
        assertEquals(LinkService.READVERTISE, shadowOf(app).nextStartedService.action)
        assertTrue("No add-ons yet." in TestCore.texts(settings))
    }

    @Test
    fun checkNowUpdatesRefusesABadDownloadAndSaysWhatHappened() {
        catalog("1.0.0")
        Addons(app).installAll(prefs.catalog)
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        catalog("1.1.0")
        assertTrue("Updated Tools 1.1.0." in checkNow(settings))
        assertEquals(LinkService.READVERTISE, shadowOf(app).nextStartedService.action)
        catalog("1.2.0", pkg = pack("1.2.0") + 1)
        assertTrue("Tools 1.2.0 didn't install: Tools's download doesn't match the catalog." in checkNow(settings))
        // After the refused download, the installed add-on stays at 1.1.0.
        assertEquals("1.1.0", Addons(app).installed().single().version)
        assertTrue("Everything is up to date." in checkNow(settings.also { catalog("1.1.0") }))
        files.clear()
        // With nothing served, catalog.json returns 404, and the check reports that it couldn't
        // reach the catalog.
        assertTrue(checkNow(settings).any { it.startsWith("Can't reach the catalog:") })
        val again = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // A newly opened settings screen shows the last note that Prefs stored.
        assertTrue(prefs.lastUpdateNote in TestCore.texts(again))
    }

    @Test
    fun aNewerAppIsOfferedOnceAndItsTapCommitsTheInstall() {
        catalog("1.0.0", release = "9.0.0", apk = "the app".toByteArray())
        Updater.checkSoon(app)
        TestCore.until("the offer") { note(Notify.ID_UPDATE) != null }
        val offer = note(Notify.ID_UPDATE)!!
        assertEquals("DORLARIO 9.0.0 is ready", offer.extras.getString("android.title"))
        // Across these three calls the catalog is fetched twice in all, and the offer that was
        // cancelled is not posted again.
        Updater.checkSoon(app)
        notes.cancel(Notify.ID_UPDATE)
        Updater.checkAll(app)
        assertNull(note(Notify.ID_UPDATE))
        assertEquals(2, asked.get())

        // Tapping the offer is replayed by passing the saved intent of its PendingIntent to
        // ActionReceiver.
        ActionReceiver().onReceive(app, shadowOf(offer.contentIntent).savedIntent)
        // The wait ends once a broadcast addressed to InstallReceiver appears. That broadcast
        // carries the version that was installed.
        TestCore.until("the committed install") {
            shadowOf(app).broadcastIntents.any { it.component?.className == InstallReceiver::class.java.name }
        }
        assertEquals("9.0.0", shadowOf(app).broadcastIntents.last { it.component?.className == InstallReceiver::class.java.name }
            .getStringExtra("version"))

        catalog("1.0.0", release = "9.0.1", apk = "another app".toByteArray())
        // With auto-update on, checkAll downloads the release at once. The served "the app"
        // doesn't match the digest of "another app", so the download is refused.
        prefs.autoUpdate = true
        assertEquals("Updating the app to 9.0.1. The app update didn't download: The download doesn't match the catalog.",
            Updater.checkAll(app))
        assertEquals("The update didn't download", note(Notify.ID_UPDATE)!!.extras.getString("android.title"))
    }

    @Test
    fun theInstallersAnswerAsksToConfirmReportsOrClears() {
        // These Bus flags decide whether the installer's confirmation opens directly or through a
        // notification.
        Bus.chatVisible = false; Bus.settingsVisible = false   // as an earlier test's screens may have left them
        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        fun answer(status: Int, message: String? = null) = InstallReceiver().onReceive(app, Intent().putExtra("version", "9.0.0")
            .putExtra(PackageInstaller.EXTRA_STATUS, status).putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, message)
            .putExtra(Intent.EXTRA_INTENT, confirm))
        // With no screen visible, a pending user action is posted as a "downloaded" notification.
        answer(PackageInstaller.STATUS_PENDING_USER_ACTION)
        assertEquals("DORLARIO 9.0.0 is downloaded", note(Notify.ID_UPDATE)!!.extras.getString("android.title"))
        Bus.settingsVisible = true
        // With settings visible, the confirm intent is started directly as an activity.
        answer(PackageInstaller.STATUS_PENDING_USER_ACTION)
        Bus.settingsVisible = false
        assertEquals(confirm.action, shadowOf(app).nextStartedActivity.action)
        answer(PackageInstaller.STATUS_FAILURE_CONFLICT, "It conflicts.")
        assertEquals("It conflicts.", note(Notify.ID_UPDATE)!!.extras.getString("android.text"))
        answer(PackageInstaller.STATUS_SUCCESS)
        // Success clears the update notification.
        assertNull(note(Notify.ID_UPDATE))
    }
}
