/*
 * Keeps the app and its add-ons current against a fetched catalog. checkSoon throttles background
 * runs using the timestamp that checkAll writes first. checkAll installs newer add-ons, then
 * either installs a newer app release or posts a one-time notification offering it. installAsync
 * serves the notification path: it refetches the catalog on a worker thread and reports back on
 * the main thread. Both routes end in install, which downloads, checks the SHA-256 digest and
 * commits a PackageInstaller session, returning early while the installing flag is set.
 */
package com.dorlario.app

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import android.os.Handler
import android.os.Looper

/** How DORLARIO updates its add-ons and itself. */
object Updater {

    private const val MIN_GAP = 60 * 60 * 1000L   // check at most once an hour
    /** What an update failure without a message of its own tells the user. */
    const val RETRY_HINT = "Try again from Settings, Updates."
    /**
     * Set for the length of one install call and cleared in its finally block, so a second call
     * made meanwhile returns at once.
     */
    @Volatile private var installing = false

    /** What is installed right now, for the About line and the updater. */
    fun appVersion(context: Context): String = runCatching {
        // When the lookup throws or versionName is null, "0.0.0" is used, so any catalog release
        // with a nonzero part counts as newer.
        @Suppress("DEPRECATION")
        context.packageManager.getPackageInfo(context.packageName, 0).versionName
    }.getOrNull() ?: "0.0.0"

    /** Check in the background, never more than once an hour, never on the
     *  caller's thread. */
    fun checkSoon(context: Context) {
        val prefs = Prefs(context)
        // checkAll stamps lastUpdateCheck before fetching, so a failed fetch still holds off the
        // next background run for MIN_GAP (3,600,000 ms).
        if (System.currentTimeMillis() - prefs.lastUpdateCheck < MIN_GAP) return
        val app = context.applicationContext
        // The result line is dropped here, but checkAll still stores it in prefs through record,
        // and runCatching keeps any exception off the thread.
        Thread { runCatching { checkAll(app) } }.start()
    }

    /** Check everything once. Installs newer add-ons, and the app too when
     *  auto-update is on or the user asked; otherwise the app offers itself
     *  in the notification panel. Returns one line for the user to read. */
    fun checkAll(context: Context, userAsked: Boolean = false): String {
        val prefs = Prefs(context)
        prefs.lastUpdateCheck = System.currentTimeMillis()
        val notes = mutableListOf<String>()

        val catalog = try {
            Addons(context).fetchCatalog(prefs.catalog)
        } catch (e: Exception) {
            // Returns early, so a catalog failure also skips the add-on sync and the app check.
            return record(prefs, "Can't reach the catalog: ${e.message}")
        }
        val sync = Addons(context).installNewer(catalog)
        notes += sync.changed
        notes += sync.failed
        // Let the link service pick up the packs that changed.
        if (sync.changed.isNotEmpty())
            // Only sent when at least one pack changed.
            LinkService.start(context, LinkService.READVERTISE)

        val app = catalog.app
        if (app != null && Versions.isNewer(app.version, appVersion(context))) {
            if (prefs.autoUpdate || userAsked) {
                notes += "Updating the app to ${app.version}."
                // A download or digest failure is turned into a note and an alert under
                // ID_UPDATE, the id offer posts under.
                runCatching { install(context, app) }.onFailure {
                    notes += "The app update didn't download: ${it.message}"
                    Notify.alert(context, Notify.ID_UPDATE,
                        "The update didn't download", it.message ?: RETRY_HINT)
                }
            } else {
                notes += "DORLARIO ${app.version} is ready."
                offer(context, app.version)
            }
        }
        // Notes are joined with single spaces, for example a changed-pack note followed by
        // "DORLARIO 1.5.0 is ready.".
        return record(prefs, if (notes.isEmpty()) "Everything is up to date."
            else notes.joinToString(" "))
    }

    /**
     * Stores the same line the caller returns, so it can be read back from prefs later.
     */
    private fun record(prefs: Prefs, note: String): String {
        prefs.lastUpdateNote = note
        return note
    }

    /** Say once that it is there; do not repeat it every hour. */
    private fun offer(context: Context, version: String) {
        val prefs = Prefs(context)
        // Remembering the version means the hourly check stays quiet, while a newer version
        // notifies again.
        if (prefs.updateSeen == version) return
        prefs.updateSeen = version
        val n = Notification.Builder(context, Notify.UPDATES)
            .setSmallIcon(R.drawable.ic_stat)
            .setContentTitle("DORLARIO $version is ready")
            .setContentText("Tap to update the app.")
            .setAutoCancel(true)
            .setContentIntent(Notify.action(context, 81,
                ActionReceiver.UPDATE))
            .build()
        // Throws if the service is unavailable; ID_UPDATE replaces an earlier update notification.
        context.getSystemService(NotificationManager::class.java)!!
            .notify(Notify.ID_UPDATE, n)
    }

    /** Install the app now, for someone who tapped the notification,
     *  reporting to the main thread. Failure says why out loud. */
    fun installAsync(context: Context, done: ((error: String?) -> Unit)? = null) {
        val app = context.applicationContext
        val main = Handler(Looper.getMainLooper())
        Thread {
            val error = runCatching {
                // Refetches the catalog rather than relying on an earlier check, so a stale tap is
                // answered with "You have the newest version.".
                val release = Addons(app)
                    .fetchCatalog(Prefs(app).catalog).app
                if (release == null || !Versions.isNewer(release.version, appVersion(app)))
                    throw IllegalStateException("You have the newest version.")
                install(app, release)
            }.exceptionOrNull()?.let { it.message ?: RETRY_HINT }
            if (error != null) Notify.alert(app, Notify.ID_UPDATE,
                "The update didn't download", error)
            // Always posted, with null on success. install returns once the session is committed,
            // not when installation finishes.
            main.post { done?.invoke(error) }
        }.start()
    }

    /** Fetch the app and hand it to the system installer. Verifies the
     *  digest before anything is committed, so a bad download cannot
     *  replace a working app. */
    private fun install(context: Context, release: AppRelease) {
        synchronized(this) {
            if (installing) return
            installing = true
        }
        try {
            // The second argument is 200 shl 20, which is 209,715,200 bytes.
            val bytes = Addons.get(release.url, 200L shl 20)
            // Hex digests match whatever their case, and a mismatch throws before any session
            // exists.
            if (!Addons.sha256(bytes).equals(release.sha256, ignoreCase = true))
                error("The download doesn't match the catalog.")

            val installer = context.packageManager.packageInstaller
            val params = PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
                setAppPackageName(context.packageName)
                // From API 31 the session asks to proceed without a prompt; earlier versions leave
                // the default.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                    setRequireUserAction(
                        PackageInstaller.SessionParams
                            .USER_ACTION_NOT_REQUIRED)
            }
            val id = installer.createSession(params)
            installer.openSession(id).use { session ->
                // A session that can't be written is abandoned, so its staged data goes too.
                try {
                    session.openWrite("dorlario.apk", 0, bytes.size.toLong()).use { out ->
                        out.write(bytes)
                        // Flushes the written APK before commit reads it.
                        session.fsync(out)
                    }
                } catch (e: Exception) {
                    session.abandon()
                    throw e
                }
                // Using the session id as request code gives each session its own PendingIntent,
                // and FLAG_MUTABLE lets the installer add its status extras.
                val done = PendingIntent.getBroadcast(
                    context, id,
                    Intent(context, InstallReceiver::class.java)
                        .putExtra("version", release.version),
                    PendingIntent.FLAG_UPDATE_CURRENT or
                        PendingIntent.FLAG_MUTABLE)
                // Commit is asynchronous; the outcome arrives at InstallReceiver with the version
                // extra.
                session.commit(done.intentSender)
            }
        } finally {
            installing = false
        }
    }
}
