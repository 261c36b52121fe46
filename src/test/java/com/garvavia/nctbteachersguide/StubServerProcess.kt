package com.garvavia.nctbteachersguide

import java.io.File
import java.io.IOException
import java.net.Socket

/**
 * Starts the stand-in server of stubs/ with its sample catalogue, unless one is already listening,
 * and stops the one it started when the JVM ends or when a test needs the server gone. The JVM's
 * settings (stub.server.dir, stub.server.keystore, the hosts file, the trust store) come from the pom.
 */
object StubServerProcess {
    private var process: Process? = null

    init {
        Runtime.getRuntime().addShutdownHook(Thread { stop() })
    }

    @Synchronized
    fun start() {
        if (listening()) return
        val dir = System.getProperty("stub.server.dir")
        val started = ProcessBuilder(
            File(System.getProperty("java.home"), "bin/java").path, "$dir/server/StubServer.java",
            "$dir/data", System.getProperty("stub.server.keystore"), "changeit"
        ).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(File("target/stub-server.log"))).start()
        process = started
        val deadline = System.currentTimeMillis() + 60_000
        while (!listening()) {
            check(started.isAlive && System.currentTimeMillis() < deadline) { "the stub server did not start" }
            Thread.sleep(200)
        }
    }

    @Synchronized
    fun stop() {
        process?.let {
            it.destroy()
            it.waitFor()
        }
        process = null
    }

    /** Holds the server still ("STOP") or lets it go on ("CONT"), as a stalled network would. */
    fun signal(name: String) = ProcessBuilder("kill", "-$name", process!!.pid().toString()).start().waitFor()

    private fun listening() = try {
        Socket("127.0.0.1", 443).close()
        true
    } catch (e: IOException) {
        false
    }
}
