/*
 * Checks that Addons installs a package only when the catalog's digest, size and id match what it
 * downloads. A local HttpServer on a free port serves a zip built in memory, containing a
 * dorlario.json manifest and a phone/tools.md file. entry() describes that package with its real
 * SHA-256 and byte length by default, so each test can spoil exactly one field. Once installed,
 * the manifest's tools become enabled and the phone files show up in the device skills envelope.
 */
package com.dorlario.app

import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AddonsTest {
    /**
     * Port 0 lets the system choose a free port, and base reads the chosen port back.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply { start() }
    private val base = "http://127.0.0.1:${server.address.port}"
    private val addons = Addons(RuntimeEnvironment.getApplication())

    /**
     * A delay of 0 stops the server at once, so each test gets its own fresh server.
     */
    @After fun stop() = server.stop(0)

    private fun zip(id: String): ByteArray {
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { z ->
            z.putNextEntry(ZipEntry("dorlario.json"))
            z.write("""{"id":"$id","kind":"phone-skills","name":"Tools","version":"1.0.0","tools":[{"name":"ring"}]}""".toByteArray())
            z.putNextEntry(ZipEntry("phone/tools.md"))
            z.write("ring the phone".toByteArray())
        }
        return out.toByteArray()
    }

    /**
     * Serves the exact bytes at /tools.zip, with the content length set to their size.
     */
    private fun serve(pkg: ByteArray) = server.createContext("/tools.zip") { x ->
        x.sendResponseHeaders(200, pkg.size.toLong()); x.responseBody.use { it.write(pkg) }
    }

    /**
     * The defaults describe the package correctly, so a caller overrides only the one field it
     * wants to make wrong.
     */
    private fun entry(pkg: ByteArray, sha: String = Addons.sha256(pkg), size: Long = pkg.size.toLong()) =
        CatalogAddon("tools", "Tools", "", "1.0.0", "$base/tools.zip", sha, size)

    @Test
    fun installsAVerifiedPackageAndAdvertisesItsPhoneFiles() {
        val pkg = zip("tools").also { serve(it) }
        addons.install(entry(pkg))
        assertTrue(addons.enables("ring"))
        val skills = Envelope.deviceSkills(addons.installed()).getJSONArray("addons").getJSONObject(0)
        // The icm object is keyed by file name without the phone/ folder: phone/tools.md becomes
        // "tools.md".
        assertEquals("ring the phone", skills.getJSONObject("icm").getString("tools.md"))
        assertEquals("tools", JSONObject(skills.getString("manifest")).getString("id"))
    }

    @Test
    fun refusesAWrongDigestSizeOrId() {
        val pkg = zip("tools").also { serve(it) }
        // Three entries, each wrong in one way: a digest that is not the package's, a size of 5
        // bytes, and an id of "other" against the manifest's "tools".
        for (bad in listOf(entry(pkg, sha = "00".repeat(32)), entry(pkg, size = 5), entry(pkg).copy(id = "other")))
            assertTrue(runCatching { addons.install(bad) }.isFailure)
        // None of the failed attempts leaves anything installed.
        assertTrue(addons.installed().isEmpty())
    }
}
