/*
 * Stand-in for DORLARIO's add-on and update catalog server (the real one can't be had here).
 * Serves catalog.json on 127.0.0.1, built at each request from a folder: each add-on folder in it
 * (one holding dorlario.json) is zipped and listed with the zip's size and SHA-256, and one file
 * stands as the Android release, whose version is a setting. The zips and the release download
 * are served beside it.
 */
package com.dorlario.stubs

import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.security.MessageDigest
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

class Catalog(private val port: Int, private val folder: File, private val releaseVersion: String) {
    private val server = MockWebServer()

    val base get() = "http://127.0.0.1:$port/"

    fun start() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.path.orEmpty().substringBefore('?').removePrefix("/")
                val bytes = when {
                    path == "catalog.json" -> index().toString(2).toByteArray()
                    path.startsWith("addons/") && path.endsWith(".zip") ->
                        addonFolders().firstOrNull { it.name == path.removePrefix("addons/").removeSuffix(".zip") }?.let(::zip)
                    path == RELEASE -> File(folder, RELEASE).takeIf { it.isFile }?.readBytes()
                    else -> null
                }
                println("catalog: GET /$path -> ${if (bytes == null) 404 else 200}")
                return if (bytes == null) MockResponse().setResponseCode(404)
                else MockResponse().setBody(Buffer().write(bytes))
            }
        }
        server.start(InetAddress.getByName("127.0.0.1"), port)
        println("catalog: $base (add-ons from $folder, Android release $releaseVersion)")
    }

    private fun addonFolders() = folder.listFiles().orEmpty()
        .filter { File(it, "dorlario.json").isFile }.sortedBy { it.name }

    private fun index(): JSONObject {
        val addons = JSONArray()
        for (dir in addonFolders()) {
            val manifest = JSONObject(File(dir, "dorlario.json").readText())
            val zip = zip(dir)
            addons.put(JSONObject().put("kind", manifest.optString("kind")).put("id", manifest.optString("id"))
                .put("name", manifest.optString("name")).put("description", manifest.optString("description"))
                .put("version", manifest.optString("version")).put("url", "addons/${dir.name}.zip")
                .put("sha256", sha256(zip)).put("size", zip.size))
        }
        val doc = JSONObject().put("addons", addons)
        File(folder, RELEASE).takeIf { it.isFile }?.readBytes()?.let { apk ->
            doc.put("dorlario", JSONObject().put("version", releaseVersion).put("downloads", JSONArray().put(
                JSONObject().put("platform", "android").put("url", RELEASE).put("sha256", sha256(apk)).put("size", apk.size))))
        }
        return doc
    }

    /** The folder as a zip, the same bytes each time for the same files. */
    private fun zip(dir: File): ByteArray {
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { zip ->
            for (f in dir.walkTopDown().filter { it.isFile }.sortedBy { it.path }) {
                zip.putNextEntry(ZipEntry(f.relativeTo(dir).invariantSeparatorsPath).apply { time = 0 })
                zip.write(f.readBytes())
                zip.closeEntry()
            }
        }
        return out.toByteArray()
    }

    private fun sha256(bytes: ByteArray) =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    companion object {
        /** The file that stands as the Android release in the catalog folder. */
        const val RELEASE = "dorlario-android.apk"
    }
}
