package uk.co.norviria.auth

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import kotlinx.coroutines.CompletableDeferred

/**
 * The localhost listener an OAuth authorisation redirects to: it answers the browser with the
 * given messages and hands back the `code` of the redirect, or fails with its `error`.
 */
class OAuthRedirectServer {
    private var server: HttpServer? = null

    suspend fun startServer(port: Int, successMessages: List<String>): String {
        stopServer()
        val result = CompletableDeferred<String>()
        val httpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        httpServer.createContext("/") { exchange ->
            val params = exchange.requestURI.rawQuery.orEmpty().split("&").filter { it.contains("=") }.associate {
                val (key, value) = it.split("=", limit = 2)
                key to URLDecoder.decode(value, Charsets.UTF_8)
            }
            val code = params["code"]
            val lines = if (code != null) successMessages else listOf("Authorisation failed: ${params["error"] ?: "no code"}")
            val body = lines.joinToString("", "<html><body>", "</body></html>") { "<p>$it</p>" }.toByteArray()
            exchange.responseHeaders.add("Content-Type", "text/html; charset=utf-8")
            exchange.sendResponseHeaders(if (code != null) 200 else 400, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
            if (code != null) result.complete(code)
            else result.completeExceptionally(IllegalStateException("Authorisation failed: ${params["error"] ?: "no code"}"))
        }
        httpServer.start()
        server = httpServer
        return result.await()
    }

    fun stopServer() {
        server?.stop(0)
        server = null
    }
}
