package com.dorlario.app

/**
 * Where a new DORLARIO build can be downloaded, with its SHA-256 and size.
 */
data class AppRelease(
    val version: String,
    val url: String,
    val sha256: String,
    val size: Long
)
