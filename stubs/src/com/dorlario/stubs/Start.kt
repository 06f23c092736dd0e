/*
 * The start (stand-in for the phone and the PC together): starts the stand-in core and catalog
 * on 127.0.0.1, then runs the real app under Robolectric with the Phone console. Settings, as
 * -D properties: dorlario.port (core, 5150), dorlario.catalogPort (5151), dorlario.catalogDir
 * (stubs/catalog), dorlario.release (the catalog's Android release version, 1.0.0).
 */
package com.dorlario.stubs

import java.io.File
import java.util.function.Consumer
import kotlin.system.exitProcess
import org.junit.runner.JUnitCore

object Start {
    @JvmStatic
    fun main(args: Array<String>) {
        val core = Core(Integer.getInteger("dorlario.port", 5150))
        val catalog = Catalog(Integer.getInteger("dorlario.catalogPort", 5151),
            File(System.getProperty("dorlario.catalogDir", "stubs/catalog")),
            System.getProperty("dorlario.release", "1.0.0"))
        core.start()
        catalog.start()
        // The phone runs in Robolectric's sandbox, whose class loader has its own copies of these
        // classes; only JDK types cross into it.
        System.setProperty("dorlario.catalogUrl", catalog.base)
        System.getProperties()["dorlario.core"] = Consumer<String> { core.command(it) }
        println("core: type the address 127.0.0.1:${Integer.getInteger("dorlario.port", 5150)} on the phone")
        val result = JUnitCore.runClasses(Phone::class.java)
        result.failures.forEach { println("phone failed: ${it.trace}") }
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}
