/*
 * Starts the stand-in server (stubs/server.py) once per JVM and points the app's HTTP client and
 * update feed at it; the process is destroyed when the JVM exits.
 */
package id.zalvevo

import java.io.File

object StubServer {
    private var baseUrl: String? = null

    @Synchronized
    fun start(): String {
        baseUrl?.let { return it }
        val root = File(System.getProperty("user.dir"))
        val proc = ProcessBuilder("python3", "stubs/server.py", "--port", "0")
            .directory(root)
            .redirectError(ProcessBuilder.Redirect.INHERIT)
            .start()
        Runtime.getRuntime().addShutdownHook(Thread { proc.destroy() })
        val line = proc.inputStream.bufferedReader().readLine()
            ?: error("stubs/server.py keluar tanpa PORT (kode ${proc.waitFor()})")
        val port = line.removePrefix("PORT ").trim().toInt()
        val url = "http://127.0.0.1:$port"
        System.setProperty("zalvevo.server", url)
        System.setProperty("zalvevo.updateFeedUrl", "$url/update.json")
        baseUrl = url
        return url
    }
}
