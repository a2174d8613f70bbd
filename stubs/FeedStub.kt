/*
 * STAND-IN, not part of the app: a small local replacement for the servers the app talks to and
 * that can't be had here: the data feed (data-feed.example), the update descriptor
 * (updates.example) and the image hosts (images.example, skywatch.example). It serves the files of
 * a data folder on the JDK's own HttpServer. The app's URLs stay as they are: the JVM's
 * -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT sends every plain-http request here, and the
 * request's path picks the file.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.Executors

object FeedStub {
    /** The feed's pages and the files of the data folder that answer them. */
    val PAGES = mapOf(
        "/hourly_solar_activity.aspx" to "hourly.json",
        "/ChartData.ashx" to "charts.json",
        "/data1.aspx" to "alerts.json",
        "/monitoring.aspx" to "monitoring.json",
        "/appversion.aspx" to "appversion.json",
    )
    const val MESSAGES = "messages.txt"

    private val TYPES = mapOf("json" to "application/json; charset=utf-8", "jpg" to "image/jpeg",
        "png" to "image/png", "webp" to "image/webp", "apk" to "application/vnd.android.package-archive")

    /** Starts serving dir on 127.0.0.1:port (0 picks a free port: read it from server.address). */
    fun start(dir: File, port: Int): HttpServer =
        HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            executor = Executors.newCachedThreadPool()
            createContext("/") { ex -> ex.use { serve(dir, it) } }
            start()
        }

    private fun serve(dir: File, ex: HttpExchange) {
        // A request with no path, such as an https CONNECT, gets the 404 below.
        val path = ex.requestURI.path ?: ""
        if (path == "/AppMessage.ashx") return message(dir, ex)
        val file = File(dir, PAGES[path] ?: path.removePrefix("/"))
        if (!file.isFile || !file.canonicalPath.startsWith(dir.canonicalPath)) return send(ex, 404, "text/plain", "not found".toByteArray())
        var body = file.readBytes()
        // The monitoring page carries the server's own clock, Tehran time, as the real page does.
        if (path == "/monitoring.aspx") {
            val now = LocalDateTime.now(ZoneId.of("Asia/Tehran")).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
            body = String(body).replaceFirst("{", "{\"server_time\":\"$now\",").toByteArray()
        }
        send(ex, 200, TYPES[file.extension] ?: "application/octet-stream", body)
    }

    /** Takes the posted form, appends it to messages.txt and answers {"ok":…,"message":…}. */
    private fun message(dir: File, ex: HttpExchange) {
        val form = ex.requestBody.readBytes().toString(Charsets.UTF_8).trim()
        if (ex.requestMethod != "POST" || form.isEmpty())
            return send(ex, 400, TYPES["json"]!!, """{"ok":false,"message":"پیام خالی است — empty message"}""".toByteArray())
        synchronized(this) { File(dir, MESSAGES).appendText(form + "\n") }
        send(ex, 200, TYPES["json"]!!, """{"ok":true,"message":"پیام شما دریافت شد — message received"}""".toByteArray())
    }

    private fun send(ex: HttpExchange, code: Int, type: String, body: ByteArray) {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(code, body.size.toLong())
        ex.responseBody.write(body)
    }

    /** stubs.FeedStub DIR PORT: serves DIR until stopped. */
    @JvmStatic
    fun main(args: Array<String>) {
        start(File(args.getOrElse(0) { "stubs/sample" }), args.getOrElse(1) { "8765" }.toInt())
        println("feed stub on 127.0.0.1:${args.getOrElse(1) { "8765" }} serving ${args.getOrElse(0) { "stubs/sample" }}")
    }
}
