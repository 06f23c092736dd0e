package com.dorlario.app

// One drawn shape.
data class HudPrim(
    val shape: HudShape,
    val r: Double,
    val start: Double,
    val sweep: Double,
    val x1: Double,
    val y1: Double,
    val x2: Double,
    val y2: Double,
    val thickness: Double,
    val color: HudRgb,
    val opacity: Double,
    val hot: Boolean = false,
)
