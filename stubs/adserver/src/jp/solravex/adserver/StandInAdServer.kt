/*
 * Stand-in for the SDK's ad server, for tests and the example only: the JDK's HTTP server on
 * 127.0.0.1, serving a data folder. GET /v1/init answers the folder's init.json and GET /v1/vast its
 * vast.xml, both with {base} replaced by this server's base URL; GET /v1/click?to=URL answers
 * {"resolvedClickThroughUrl": URL}, paths under /v1/track/ answer 200 with an empty body, and any
 * other file of the folder is served as it is; everything else is 404. Every request is recorded
 * ("GET /path?query") and printed. Settings: adserver.port (0: any free port) and adserver.data.
 */
package jp.solravex.adserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

class StandInAdServer(
  port: Int = Integer.getInteger("adserver.port", 0),
  private val dataDir: File = File(System.getProperty("adserver.data", "stubs/adserver/data")),
) {
  private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

  /** Requests in the order they arrived, as "GET /v1/vast?ad_slot_id=…&adid=…". */
  val requests: MutableList<String> = CopyOnWriteArrayList()

  val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

  init {
    server.createContext("/") { exchange -> exchange.use { answer(it) } }
  }

  fun start(): StandInAdServer = apply {
    server.start()
    println("[AdServer] serving ${dataDir.path} at $baseUrl")
  }

  fun stop() = server.stop(0)

  private fun answer(exchange: HttpExchange) {
    val uri = exchange.requestURI
    val path = uri.rawPath
    val request = "${exchange.requestMethod} $path${uri.rawQuery?.let { "?$it" } ?: ""}"
    requests.add(request)
    val file = File(dataDir, path.removePrefix("/"))
    val (type, body) = when {
      path == "/v1/init" -> "application/json" to withBaseUrl("init.json")
      path == "/v1/vast" -> "application/xml" to withBaseUrl("vast.xml")
      path == "/v1/click" -> "application/json" to JSONObject().put("resolvedClickThroughUrl", query(uri.rawQuery)["to"]).toString().toByteArray()
      path.startsWith("/v1/track/") -> "text/plain" to ByteArray(0)
      !path.contains("..") && file.isFile -> contentType(file.name) to file.readBytes()
      else -> "text/plain" to null
    }
    println("[AdServer] $request -> ${if (body == null) 404 else 200}")
    exchange.responseHeaders.add("Content-Type", type)
    exchange.sendResponseHeaders(if (body == null) 404 else 200, if (body == null || body.isEmpty()) -1 else body.size.toLong())
    body?.let { exchange.responseBody.write(it) }
  }

  private fun withBaseUrl(name: String) = File(dataDir, name).readText().replace("{base}", baseUrl).toByteArray()

  private fun query(raw: String?): Map<String, String> =
    raw.orEmpty().split("&").filter { "=" in it }.associate {
      it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
    }

  private fun contentType(name: String) = when (name.substringAfterLast('.')) {
    "png" -> "image/png"
    "wav" -> "audio/wav"
    "json" -> "application/json"
    "xml" -> "application/xml"
    else -> "application/octet-stream"
  }
}
