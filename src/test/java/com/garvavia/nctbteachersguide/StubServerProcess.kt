package com.garvavia.nctbteachersguide

import java.io.File
import java.io.IOException
import java.net.Socket

/**
 * Starts the stand-in server of stubs/ with its sample catalogue once for this JVM, unless one is
 * already listening, and stops the one it started when the JVM ends. The JVM's settings
 * (stub.server.dir, stub.server.keystore, the hosts file and the trust store) come from the pom.
 */
object StubServerProcess {
    private val started: Unit by lazy {
        if (!listening()) {
            val dir = System.getProperty("stub.server.dir")
            val process = ProcessBuilder(
                File(System.getProperty("java.home"), "bin/java").path, "$dir/server/StubServer.java",
                "$dir/data", System.getProperty("stub.server.keystore"), "changeit"
            ).inheritIO().start()
            Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
            val deadline = System.currentTimeMillis() + 60_000
            while (!listening()) {
                check(process.isAlive && System.currentTimeMillis() < deadline) { "the stub server did not start" }
                Thread.sleep(200)
            }
        }
    }

    private fun listening() = try {
        Socket("127.0.0.1", 443).close()
        true
    } catch (e: IOException) {
        false
    }

    fun start() = started
}
