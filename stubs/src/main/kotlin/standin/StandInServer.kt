// Stand-in server for the hosts the app talks to, all on one local port: HMRC's MTD APIs under
// /hmrc/, the maker's user API under /userapi/ and the sign-in server under /signin/. State is
// kept in memory for as long as the server runs.
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.Executors
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.koin.dsl.koinApplication
import uk.co.norviria.auth.Encryptor
import uk.co.norviria.pcitsabridge.di.appModule

/** One request as a handler sees it: path parameters, query, headers and the body text. */
class Call(val exchange: HttpExchange, val params: Map<String, String>, val query: Map<String, String>, val body: String) {
    fun header(name: String): String? = exchange.requestHeaders.getFirst(name)
    fun form(): Map<String, String> = parseQuery(body)
    fun json(): JsonObject = if (body.isBlank()) JsonObject(emptyMap()) else Json.parseToJsonElement(body) as JsonObject
}

/** What a handler answers. */
class Reply(val status: Int, val body: String = "", val headers: Map<String, String> = emptyMap(), val contentType: String = "application/json")

fun json(status: Int, element: JsonElement, headers: Map<String, String> = emptyMap()) = Reply(status, element.toString(), headers)
fun error(status: Int, code: String, message: String) = json(status, buildJsonObject { put("code", code); put("message", message) })

/** The OAuth redirect back to [redirectUri] with [code], and the request's `state` when it sent one. */
fun codeRedirect(call: Call, redirectUri: String, code: String): Reply {
    val state = call.query["state"]?.let { "&state=" + java.net.URLEncoder.encode(it, Charsets.UTF_8) }.orEmpty()
    val separator = if (redirectUri.contains("?")) "&" else "?"
    return Reply(302, headers = mapOf("Location" to "$redirectUri${separator}code=$code$state"))
}

/** A fresh X-CorrelationId header, as HMRC answers each write. */
fun correlationId() = mapOf("X-CorrelationId" to java.util.UUID.randomUUID().toString())

/** The text of a primitive member, or null. */
fun JsonObject.text(key: String) = (this[key] as? kotlinx.serialization.json.JsonPrimitive)?.content

fun parseQuery(text: String?): Map<String, String> = text.orEmpty().split("&").filter { it.isNotEmpty() }.associate {
    val parts = it.split("=", limit = 2)
    URLDecoder.decode(parts[0], Charsets.UTF_8) to URLDecoder.decode(parts.getOrElse(1) { "" }, Charsets.UTF_8)
}

/** Routes "/a/{id}/b" style paths to handlers. */
class Router {
    private class Route(val method: String, val regex: Regex, val names: List<String>, val handler: (Call) -> Reply)
    private val routes = mutableListOf<Route>()

    fun route(method: String, pattern: String, handler: (Call) -> Reply) {
        val names = Regex("\\{(\\w+)}").findAll(pattern).map { it.groupValues[1] }.toList()
        val regex = Regex("^" + pattern.replace(Regex("\\{\\w+}"), "([^/]+)") + "/?$")
        routes += Route(method, regex, names, handler)
    }

    fun handle(method: String, path: String, makeCall: (Map<String, String>) -> Call): Reply {
        val matching = routes.filter { it.regex.matches(path) }
        val route = matching.firstOrNull { it.method == method }
            ?: return if (matching.isEmpty()) error(404, "MATCHING_RESOURCE_NOT_FOUND", "No resource at $path")
            else error(405, "METHOD_NOT_ALLOWED", "$method not allowed on $path")
        val values = route.regex.find(path)!!.groupValues.drop(1).map { URLDecoder.decode(it, Charsets.UTF_8) }
        return route.handler(makeCall(route.names.zip(values).toMap()))
    }
}

/** The stand-in server; port 0 picks a free port. */
class StandInServer(port: Int = 0) {
    private val server: HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val port: Int get() = server.address.port
    val baseUrl: String get() = "http://127.0.0.1:$port"

    val signIn = SignInStandIn { "$baseUrl/signin" }
    val userApi = UserApiStandIn(signIn)
    val hmrc = HmrcStandIn()

    private val prefixes = mapOf("/signin" to signIn.router, "/userapi" to userApi.router, "/hmrc" to hmrc.router)

    init {
        // The user API hands out HMRC's client secret encrypted as the app itself encrypts secrets.
        val appEncryptor = koinApplication { modules(appModule) }.koin.get<Encryptor>()
        userApi.encrypt = appEncryptor::encrypt
        userApi.clientSecrets = hmrc.clientSecret to hmrc.clientSecret
        server.executor = Executors.newCachedThreadPool()
        server.createContext("/") { exchange -> exchange.use { serve(it) } }
    }

    private fun serve(exchange: HttpExchange) {
        val path = exchange.requestURI.rawPath
        val reply = runCatching {
            val (prefix, router) = prefixes.entries.firstOrNull { path.startsWith(it.key + "/") }?.toPair()
                ?: return@runCatching error(404, "NOT_FOUND", "Unknown service $path")
            val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            val query = parseQuery(exchange.requestURI.rawQuery)
            if (router === hmrc.router) hmrc.testSupport.record(exchange.requestMethod, path.removePrefix(prefix),
                exchange.requestHeaders.entries.associate { (name, values) -> name.lowercase() to values.joinToString(",") })
            router.handle(exchange.requestMethod, path.removePrefix(prefix)) { Call(exchange, it, query, body) }
        }.getOrElse { error(400, "INVALID_REQUEST", it.message ?: it.toString()) }
        reply.headers.forEach { (k, v) -> exchange.responseHeaders.add(k, v) }
        val bytes = reply.body.toByteArray()
        if (bytes.isNotEmpty()) exchange.responseHeaders.add("Content-Type", reply.contentType)
        exchange.sendResponseHeaders(reply.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.write(bytes)
    }

    fun start(): StandInServer = apply { server.start() }
    fun stop() = server.stop(0)
}

/** Starts the stand-in on the port given as the first argument (default 8090) and prints its base URL. */
fun main(args: Array<String>) {
    val server = StandInServer(args.firstOrNull()?.toInt() ?: 8090).start()
    println("Stand-in server on ${server.baseUrl} (HMRC ${server.baseUrl}/hmrc/, user API ${server.baseUrl}/userapi/, sign-in ${server.baseUrl}/signin)")
}
