/*
 * Stand-in for the phone's package installer (a device can't be had here). Robolectric's session
 * answers a commit with no status at all; this one answers as the system does: it asks the user
 * to confirm (STATUS_PENDING_USER_ACTION with the confirm intent), and Phone, playing the user,
 * confirms, upon which the install reports STATUS_SUCCESS. Nothing is installed.
 */
package com.dorlario.stubs

import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageInstaller
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowPackageInstaller

@Implements(PackageInstaller.Session::class)
class SystemInstaller : ShadowPackageInstaller.ShadowSession() {

    @Implementation
    override fun commit(statusReceiver: IntentSender) {
        pending = statusReceiver
        answer(PackageInstaller.STATUS_PENDING_USER_ACTION, Intent(CONFIRM))
    }

    companion object {
        const val CONFIRM = "android.content.pm.action.CONFIRM_INSTALL"
        @Volatile private var pending: IntentSender? = null

        /** The user confirmed: the install ends well. */
        fun confirmed() = answer(PackageInstaller.STATUS_SUCCESS, null)

        private fun answer(status: Int, confirm: Intent?) {
            val result = Intent().putExtra(PackageInstaller.EXTRA_STATUS, status)
            if (confirm != null) result.putExtra(Intent.EXTRA_INTENT, confirm)
            pending?.sendIntent(RuntimeEnvironment.getApplication(), 0, result, null, null)
        }
    }
}
