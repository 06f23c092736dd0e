package com.dorlario.app

import android.app.role.RoleManager
import android.content.Context
import android.content.Intent
import android.provider.Settings

/** Checks and points at the system's "default assistant app" setting. */
object Assistant {

    fun isDefault(context: Context): Boolean = try {
        context.getSystemService(RoleManager::class.java)
            ?.isRoleHeld(RoleManager.ROLE_ASSISTANT) == true
    } catch (e: Throwable) {
        false
    }

    fun settingsIntent(context: Context): Intent {
        val direct = Intent(Settings.ACTION_VOICE_INPUT_SETTINGS)
        if (direct.resolveActivity(context.packageManager) != null) return direct
        return Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS)
    }
}
