package com.dorlario.app

// One add-on in the catalog.
data class CatalogAddon(
    val id: String,
    val name: String,
    val description: String,
    val version: String,
    val url: String,
    val sha256: String,
    val size: Long,
)
