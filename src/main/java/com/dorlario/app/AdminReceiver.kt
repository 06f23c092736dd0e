package com.dorlario.app

import android.app.admin.DeviceAdminReceiver
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent

/**
 * Device admin receiver used so DORLARIO can lock the screen when asked to.
 */
class AdminReceiver : DeviceAdminReceiver() {

    companion object {
        fun component(context: Context): ComponentName =
            ComponentName(context, AdminReceiver::class.java)

        fun askIntent(context: Context): Intent =
            Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN)
                .putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, component(context))
                .putExtra(
                    DevicePolicyManager.EXTRA_ADD_EXPLANATION,
                    "So you can say \"lock my phone\" to DORLARIO, from the phone or from your PC. " +
                        "DORLARIO can only lock the screen."
                )

        /** True if the user has the lock capability granted. */
        fun active(context: Context): Boolean =
            context.getSystemService(DevicePolicyManager::class.java)!!
                .isAdminActive(component(context))

        /** Withdraw the lock capability. */
        fun release(context: Context) {
            context.getSystemService(DevicePolicyManager::class.java)!!
                .removeActiveAdmin(component(context))
        }
    }
}
