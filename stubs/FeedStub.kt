/*
 * STAND-IN, not part of the app: a small local replacement for the servers the app talks to and
 * that can't be had here: the data feed (data-feed.example), the update descriptor
 * (updates.example) and the image hosts (images.example, skywatch.example, and the Sun's pictures on
 * https://sdo.gsfc.nasa.gov). It serves the files of a data folder on the JDK's own HttpServer. The
 * app's URLs stay as they are: the JVM's -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT sends
 * every plain-http request here, and the request's path picks the file; -Dhttps.proxyHost and
 * -Dhttps.proxyPort send the https ones to tunnel(), whose self-signed certificate (stubs/stub.p12)
 * that JVM trusts through -Djavax.net.ssl.trustStore=stubs/stub.p12.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.KeyStore
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import kotlin.concurrent.thread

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
    /** The https hosts' self-signed certificate and key; the app's JVM takes it as its trust store. */
    const val KEYSTORE = "stubs/stub.p12"
    const val KEYSTORE_PASSWORD = "stubpass"

    private val TYPES = mapOf("json" to "application/json; charset=utf-8", "jpg" to "image/jpeg",
        "png" to "image/png", "webp" to "image/webp", "apk" to "application/vnd.android.package-archive")

    /** Starts serving dir on 127.0.0.1:port (0 picks a free port: read it from server.address). */
    fun start(dir: File, port: Int): HttpServer =
        HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            executor = Executors.newCachedThreadPool()
            createContext("/") { ex -> ex.use { serve(dir, it) } }
            start()
        }

    /**
     * Takes the proxy's https CONNECTs on 127.0.0.1:port (0 picks a free port), speaks TLS inside
     * each tunnel with KEYSTORE's certificate and hands the request inside to server, so that an
     * https path is a file of the data folder too. Close the socket to stop it.
     */
    fun tunnel(server: HttpServer, port: Int): ServerSocket {
        val keys = KeyStore.getInstance("PKCS12").apply { File(KEYSTORE).inputStream().use { load(it, KEYSTORE_PASSWORD.toCharArray()) } }
        val tls = SSLContext.getInstance("TLS").apply {
            init(KeyManagerFactory.getInstance("SunX509").apply { init(keys, KEYSTORE_PASSWORD.toCharArray()) }.keyManagers, null, null)
        }
        val listener = ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"))
        thread(isDaemon = true) {
            while (true) {
                val client = runCatching { listener.accept() }.getOrNull() ?: break
                thread(isDaemon = true) { client.use { runCatching { relay(tls, it, server.address.port) } } }
            }
        }
        return listener
    }

    private fun relay(tls: SSLContext, client: Socket, httpPort: Int) {
        // "CONNECT host:443 HTTP/1.1" and its headers, up to the blank line
        val head = StringBuilder()
        while (!head.endsWith("\r\n\r\n")) head.append(client.getInputStream().read().takeIf { it >= 0 }?.toChar() ?: return)
        client.getOutputStream().apply { write("HTTP/1.1 200 Connection established\r\n\r\n".toByteArray()); flush() }
        val host = head.split(' ')[1].substringBefore(':')
        val secure = (tls.socketFactory.createSocket(client, host, 443, true) as SSLSocket).apply { useClientMode = false }
        Socket("127.0.0.1", httpPort).use { inner ->
            thread(isDaemon = true) { runCatching { secure.inputStream.transferTo(inner.getOutputStream()); inner.shutdownOutput() } }
            inner.getInputStream().transferTo(secure.outputStream)
        }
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

    /** stubs.FeedStub DIR PORT: serves DIR until stopped, https on PORT + 1. */
    @JvmStatic
    fun main(args: Array<String>) {
        val port = args.getOrElse(1) { "8765" }.toInt()
        tunnel(start(File(args.getOrElse(0) { "stubs/sample" }), port), port + 1)
        println("feed stub on 127.0.0.1:$port (https: ${port + 1}) serving ${args.getOrElse(0) { "stubs/sample" }}")
    }
}
