/*
 * Maps the stored wake-when choice, the screen state and charging to yes or no; any unrecognised
 * value behaves like screen-or-charging.
 */
package com.dorlario.app

/**
 * When wake-word listening may actually run: always, only while charging,
 * or while the screen is on or the phone is charging.
 */
object WakeWhen {
    const val SCREEN_OR_CHARGING = "screen-or-charging"
    const val CHARGING = "charging"
    const val ALWAYS = "always"

    fun allows(choice: String, screenOn: Boolean, charging: Boolean): Boolean = when (choice) {
        ALWAYS -> true
        CHARGING -> charging
        else -> screenOn || charging
    }
}
