package com.dorlario.app

// One add-on package kept on this phone, as Addons.load reads it back.
class InstalledAddon(
    val id: String,
    val name: String,
    val version: String,
    val manifestText: String,
    val signatures: String?,
    val icm: Map<String, String>,
    val tools: List<String>,
)
