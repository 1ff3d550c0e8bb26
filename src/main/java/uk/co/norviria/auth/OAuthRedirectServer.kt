package uk.co.norviria.auth

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import kotlinx.coroutines.CompletableDeferred

/**
 * The localhost listener an OAuth authorisation redirects to: it answers the browser with the
 * given messages and hands back the `code` of the redirect, or fails with its `error`. With an
 * [expectedState], a redirect carrying another `state` fails too. Requests that carry neither a
 * code nor an error (a browser asking for its icon) are answered 404 and leave the wait running.
 */
class OAuthRedirectServer {
    private var server: HttpServer? = null

    suspend fun startServer(port: Int, successMessages: List<String>, expectedState: String? = null): String {
        stopServer()
        val result = CompletableDeferred<String>()
        val httpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        httpServer.createContext("/") { exchange ->
            val params = exchange.requestURI.rawQuery.orEmpty().split("&").filter { it.contains("=") }.associate {
                val (key, value) = it.split("=", limit = 2)
                key to URLDecoder.decode(value, Charsets.UTF_8)
            }
            if (params["code"] == null && params["error"] == null) {
                exchange.sendResponseHeaders(404, -1)
                exchange.close()
                return@createContext
            }
            val code = params["code"]?.takeIf { expectedState == null || params["state"] == expectedState }
            val lines = if (code != null) successMessages else listOf("Authorisation failed: ${params["error"] ?: "state mismatch"}")
            val body = lines.joinToString("", "<html><body>", "</body></html>") { "<p>${it.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")}</p>" }.toByteArray()
            exchange.responseHeaders.add("Content-Type", "text/html; charset=utf-8")
            exchange.sendResponseHeaders(if (code != null) 200 else 400, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
            if (code != null) result.complete(code)
            else result.completeExceptionally(IllegalStateException("Authorisation failed: ${params["error"] ?: "state mismatch"}"))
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
