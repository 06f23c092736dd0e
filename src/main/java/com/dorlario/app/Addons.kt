package com.dorlario.app

import android.content.Context
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import java.util.zip.ZipInputStream
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Add-on packages on the phone: reads the installed ones and fetches phone-skills
 * packages out of a catalog, checking size and SHA-256 before anything is kept.
 */
class Addons(private val context: Context) {

    private val root = File(context.filesDir, "addons")

    /** Every package already on this phone, phone skills or otherwise. */
    fun installed(): List<InstalledAddon> =
        (root.listFiles() ?: emptyArray())
            .filter { it.isDirectory }
            .mapNotNull { runCatching { load(it) }.getOrNull() }
            .sortedBy { it.id }

    private fun load(dir: File): InstalledAddon {
        val manifest = File(dir, "dorlario.json").readText()
        val json = JSONObject(manifest)
        val signatures = File(dir, "signatures.json").takeIf { it.exists() }?.readText()
        val phoneDir = File(dir, "icm")
        val phoneFiles = phoneDir.walkTopDown()
            .filter { it.isFile }
            .associate { it.relativeTo(phoneDir).path.replace('\\', '/') to it.readText() }
        val tools = json.optJSONArray("tools")?.let { list ->
            (0 until list.length()).map { list.getJSONObject(it).optString("name") }
        }.orEmpty()
        return InstalledAddon(
            id = json.optString("id"),
            name = json.optString("name"),
            version = json.optString("version"),
            manifestText = manifest,
            signatures = signatures,
            icm = phoneFiles,
            tools = tools,
        )
    }

    /** True when an installed add-on lists this tool. */
    fun enables(tool: String): Boolean =
        installed().any { tool in it.tools }

    /**
     * Fetches catalog.json under the given catalog address and reads the phone-skills
     * add-ons and the Android app release it lists.
     */
    fun fetchCatalog(catalogUrl: String): CatalogIndex {
        val base = if (catalogUrl.endsWith("/")) catalogUrl else "$catalogUrl/"
        val doc = JSONObject(String(get(base + "catalog.json", 4 * 1024 * 1024), Charsets.UTF_8))
        val offered = mutableListOf<CatalogAddon>()
        doc.optJSONArray("addons")?.let { items ->
            for (i in 0 until items.length()) {
                val item = items.getJSONObject(i)
                if (item.optString("kind") != KIND) continue
                offered += CatalogAddon(
                    item.optString("id"),
                    item.optString("name"),
                    item.optString("description"),
                    item.optString("version"),
                    resolve(base, item.optString("url")),
                    item.optString("sha256"),
                    item.optLong("size"),
                )
            }
        }
        // This app's own Android release, if the catalog lists one; the last matching entry wins.
        val release = doc.optJSONObject("dorlario")?.optJSONArray("downloads")?.let { downloads ->
            (0 until downloads.length())
                .map { downloads.getJSONObject(it) }
                .lastOrNull { it.optString("platform") == "android" }
                ?.let {
                    AppRelease(
                        doc.optJSONObject("dorlario")?.optString("version") ?: "",
                        resolve(base, it.optString("url")),
                        it.optString("sha256"),
                        it.optLong("size"),
                    )
                }
        }
        return CatalogIndex(offered, release)
    }

    /** Installs every catalog add-on that is newer than the installed one or not installed at all. */
    fun installNewer(index: CatalogIndex): Outcome {
        val have = installed().associateBy { it.id }
        val changed = mutableListOf<String>()
        val failed = mutableListOf<String>()
        for (addon in index.addons) {
            val already = have[addon.id]
            if (already != null && !Versions.isNewer(addon.version, already.version)) continue
            try {
                install(addon)
                changed += if (already == null) "Installed ${addon.name} ${addon.version}."
                else "Updated ${addon.name} ${addon.version}."
            } catch (e: Exception) {
                failed += "${addon.name} ${addon.version} didn't install: ${e.message}"
            }
        }
        return Outcome(changed, failed)
    }

    /** Fetches the catalog and installs what is newer; the changed lines come first, then the failures. */
    fun installAll(catalogUrl: String): List<String> {
        val outcome = installNewer(fetchCatalog(catalogUrl))
        return outcome.changed + outcome.failed
    }

    /** What one update pass changed and what failed. */
    class Outcome(val changed: List<String>, val failed: List<String>)

    /**
     * Download one package and keep it — or refuse it, having kept nothing.
     *
     * Nothing is written until the whole package has arrived, the archive is as the catalog
     * said it would be, and the manifest inside says what the catalog entry said it was.
     */
    fun install(a: CatalogAddon) {
        val bytes = get(a.url, MAX_PACKAGE)
        if (a.size > 0 && bytes.size.toLong() != a.size) {
            throw IllegalStateException("${a.name}'s download is the wrong size.")
        }
        if (!sha256(bytes).equals(a.sha256, ignoreCase = true)) {
            throw IllegalStateException("${a.name}'s download doesn't match the catalog.")
        }
        val files = unzip(bytes)
        val manifestBytes = files["dorlario.json"] ?: throw IllegalStateException("${a.name} has no dorlario.json.")
        val manifest = JSONObject(String(manifestBytes, Charsets.UTF_8))
        if (manifest.optString("id") != a.id || manifest.optString("kind") != KIND) {
            throw IllegalStateException("${a.name} isn't the add-on the catalog named.")
        }
        val phoneDir = manifest.optString("phoneDir", "phone").trimEnd('/') + "/"
        val staging = File(root, ".stage-${a.id}").apply { deleteRecursively(); mkdirs() }
        File(staging, "dorlario.json").writeBytes(manifestBytes)
        files["signatures.json"]?.let { File(staging, "signatures.json").writeBytes(it) }
        for ((name, body) in files) {
            if (!name.startsWith(phoneDir)) continue
            val inner = name.removePrefix(phoneDir)
            val dest = File(staging, "icm/" + inner)
            if (!isInside(staging, dest)) {
                throw IllegalStateException("The package holds a file at $name, which isn't allowed.")
            }
            dest.apply {
                parentFile?.mkdirs()
                writeBytes(body)
            }
        }
        val target = File(root, a.id)
        target.deleteRecursively()
        if (!staging.renameTo(target)) throw IllegalStateException("Couldn't save ${a.name}.")
    }

    fun remove(id: String) {
        File(root, id).deleteRecursively()
    }

    private fun isInside(base: File, file: File): Boolean {
        val basePath = base.canonicalFile.path
        return file.canonicalFile.path.startsWith(basePath + File.separator)
    }

    companion object {
        /** The add-on kind this app installs. */
        const val KIND = "phone-skills"

        /** Largest package download, in bytes. */
        const val MAX_PACKAGE = 8L * 1024 * 1024

        /** Shared client with connect and read timeouts. */
        val http = OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .build()

        /** Fetch a URL, refusing a failed answer, an empty body or more than max bytes. */
        fun get(url: String, max: Long): ByteArray {
            val call = http.newCall(Request.Builder().url(url).header("User-Agent", "DORLARIO-Android").build())
            call.execute().use { resp ->
                if (!resp.isSuccessful) throw IllegalStateException("$url answered ${resp.code}.")
                val body = resp.body ?: throw IllegalStateException("$url sent nothing.")
                // A server that cannot say how large it is still cannot fill the phone:
                // the bytes themselves are held to the same ceiling below.
                if (body.contentLength() > max) throw IllegalStateException(url + " is larger than allowed.")
                // Stops reading once more than max bytes are held, so the check below comes in time.
                val bytes = body.source().let { it.request(max + 1); it.buffer.readByteArray() }
                if (bytes.size > max) throw IllegalStateException(url + " is larger than allowed.")
                return bytes
            }
        }

        /** A catalog path or a whole URL — either; the base is the catalog's home. */
        fun resolve(base: String, path: String): String =
            java.net.URI(base).resolve(path).toString()

        /** The digest the catalog declares and the download is held to. */
        fun sha256(bytes: ByteArray): String =
            MessageDigest.getInstance("SHA-256").digest(bytes)
                .joinToString("") { "%02x".format(it) }

        /** Unpack the archive, refusing absolute paths and ".." entries, and capping the total unpacked size. */
        fun unzip(bytes: ByteArray): Map<String, ByteArray> {
            val out = mutableMapOf<String, ByteArray>()
            ZipInputStream(bytes.inputStream()).use { zip ->
                var total = 0L
                while (true) {
                    val entry = zip.nextEntry ?: break
                    val name = entry.name.replace('\\', '/')
                    if (entry.isDirectory || name.endsWith("/")) continue
                    if (name.startsWith("/") || name.split('/').any { it == ".." }) {
                        throw IllegalStateException("The package holds a file at $name, which isn't allowed.")
                    }
                    val contents = zip.readBytes()
                    total += contents.size
                    if (total > 32 * 1024 * 1024) throw IllegalStateException("The package unpacks to too much data.")
                    out[name] = contents
                }
            }
            return out
        }
    }
}
