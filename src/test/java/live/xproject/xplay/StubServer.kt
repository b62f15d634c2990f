package live.xproject.xplay

import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/** Starts the stand-in server (stubs/server.py) once per test JVM, unless one already answers. */
object StubServer {
    const val PORT = 8765
    const val BASE = "http://127.0.0.1:$PORT"
    const val PORTAL = "$BASE/tv"

    /** Starts one unless a server answers (another test JVM's may have gone meanwhile). */
    @Synchronized fun ensure() {
        if (answers()) return
        val p = ProcessBuilder("python3", "stubs/server.py", "--port", "$PORT")
            .directory(File(".").absoluteFile).redirectErrorStream(true)
            .redirectOutput(File("target/stub-server.log")).start()
        Runtime.getRuntime().addShutdownHook(Thread { p.destroy() })
        repeat(100) { if (answers()) return; Thread.sleep(100) }
        error("stub server did not start")
    }

    private fun answers() = runCatching { request("GET", "/_requests").isNotEmpty() }.getOrDefault(false)

    /** A plain HTTP call to the stand-in; returns the body. */
    fun request(method: String, path: String, body: String? = null): String {
        val c = URL(BASE + path).openConnection() as HttpURLConnection
        c.requestMethod = method
        if (body != null) { c.doOutput = true; c.outputStream.use { it.write(body.toByteArray()) } }
        return (if (c.responseCode < 400) c.inputStream else c.errorStream)?.use { it.readBytes().decodeToString() }.orEmpty()
    }

    /** The paths (with query) the stand-in was asked for since the last [clearRequests]. */
    fun requests(): String = request("GET", "/_requests")
    fun clearRequests() { request("DELETE", "/_requests") }
}
