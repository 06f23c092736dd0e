/*
 * Handles the result broadcast of an update install session, branching on its status extra. A
 * pending confirmation is either started at once or posted as a notification, depending on Bus's
 * visibility flags. Success and every other status both act on notification ID_UPDATE, the same id
 * the confirmation notification uses, so each outcome replaces or removes the previous one.
 */
package com.dorlario.app

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller

/**
 * Receives the PackageInstaller session result for the update APK.
 *
 * STATUS_PENDING_USER_ACTION hands us the system's install-confirmation
 * intent rather than a finished install: launch it directly while chat or
 * settings is showing, otherwise leave a tap-to-confirm notification.
 * STATUS_SUCCESS clears a stale failure alert if one is still on the shade.
 */
class InstallReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A missing status reads as STATUS_FAILURE and ends in the failure alert.
        when (intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                // Without the system's confirm intent there is nothing to show, so the broadcast
                // is dropped.
                val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT) ?: return
                // This flag is needed to start an activity from a receiver's context, which has no
                // task of its own.
                confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // The notification path wraps the intent with request code 82 and
                // FLAG_UPDATE_CURRENT, so a repeat result replaces the extras of an existing
                // pending intent instead of reusing the old ones.
                if (!Bus.chatVisible && !Bus.settingsVisible) {
                    // Neither chat nor settings is showing: leave a
                    // tap-to-confirm notification instead of raising the
                    // dialog right away.
                    val open = PendingIntent.getActivity(
                        context, 82, confirm,
                        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                    )
                    val version = intent.getStringExtra("version").orEmpty()
                    // With no version extra, the title would read "DORLARIO  is downloaded"; the
                    // replace collapses the double space.
                    val n = Notification.Builder(context, Notify.UPDATES)
                        .setSmallIcon(R.drawable.ic_stat)
                        .setContentTitle("DORLARIO $version is downloaded".replace("  ", " "))
                        .setContentText("Tap to finish updating.")
                        .setAutoCancel(true)
                        .setContentIntent(open)
                        .build()
                    context.getSystemService(NotificationManager::class.java)!!
                        .notify(Notify.ID_UPDATE, n)
                } else {
                    // A system that blocks the activity start throws;
                    // runCatching swallows it.
                    runCatching { context.startActivity(confirm) }
                }
            }
            PackageInstaller.STATUS_SUCCESS ->
                Notify.cancel(context, Notify.ID_UPDATE)
            else -> {
                // When the status message is null, generic advice is shown instead.
                val msg = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
                Notify.alert(
                    context, Notify.ID_UPDATE,
                    "The update didn't install", msg ?: Updater.RETRY_HINT,
                )
            }
        }
    }
}
