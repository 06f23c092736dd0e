/*
 * Immutable red, green and blue triple; HudView passes each channel straight to Color.argb.
 */
package com.dorlario.app

data class HudRgb(val r: Int, val g: Int, val b: Int)
