package com.fenriren.zyon.stubs

// Stands in for the reseller's IPTV portals (the common player API, player_api.php, and the live
// stream addresses), which can't be had here. The panel's data names them http://portal.example;
// tests point that host at this server through the "zyon.hosts" setting.

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder

/**
 * Answers from its data file (users with status and expiry, and each user's catalogue):
 * - GET /player_api.php?username=U&password=P: the user_info (auth 1, status "Expired" once
 *   exp_date has passed) and server_info; unknown user or wrong password: {"user_info":{"auth":0}}.
 * - with &action=get_live_categories | get_live_streams | get_vod_categories | get_vod_streams |
 *   get_series_categories | get_series (and optional &category_id=): the user's catalogue lists,
 *   numbered and completed with the fields players read; an account that is not active gets its
 *   user_info instead of a list.
 * - GET /live/U/P/<stream_id>.ts: a short MPEG-TS stream for an active user's channel, else 403/404.
 */
class PortalServer private constructor(private val server: HttpServer, private val dataFile: File) {
    val port: Int get() = server.address.port

    fun stop() = server.stop(0)

    private fun data() = JsonParser.parseString(dataFile.readText()).asJsonObject

    private fun user(data: JsonObject, username: String?, password: String?): JsonObject? =
        data.getAsJsonArray("users").map { it.asJsonObject }
            .firstOrNull { it["username"].asString == username && it["password"].asString == password }

    private fun status(user: JsonObject): String {
        val expired = user["exp_date"].asLong < System.currentTimeMillis() / 1000
        return if (user["status"].asString == "Active" && expired) "Expired" else user["status"].asString
    }

    private fun userInfo(data: JsonObject, user: JsonObject?): JsonObject {
        val info = JsonObject()
        if (user == null) {
            info.addProperty("auth", 0)
        } else {
            listOf("username", "password", "message").forEach { info.addProperty(it, user[it].asString) }
            info.addProperty("auth", 1)
            info.addProperty("status", status(user))
            info.addProperty("exp_date", user["exp_date"].asLong.toString())
            // Fixed at "1" for every account, whereas a real portal reports each account's own
            // connection limit.
            info.addProperty("max_connections", "1")
        }
        val server = data.getAsJsonObject("server").deepCopy()
        server.addProperty("timestamp_now", System.currentTimeMillis() / 1000)
        return JsonObject().apply {
            add("user_info", info)
            if (user != null) add("server_info", server)
        }
    }

    private fun catalogue(data: JsonObject, user: JsonObject, action: String, categoryId: String?): JsonArray? {
        val catalogue = data.getAsJsonObject("catalogues").getAsJsonObject(user["catalogue"].asString)
        val (list, type) = when (action) {
            "get_live_categories" -> "live_categories" to null
            "get_vod_categories" -> "vod_categories" to null
            "get_series_categories" -> "series_categories" to null
            "get_live_streams" -> "live" to "live"
            "get_vod_streams" -> "vod" to "movie"
            "get_series" -> "series" to "series"
            else -> return null
        }
        val host = "http://" + data.getAsJsonObject("server")["url"].asString
        val result = JsonArray()
        catalogue.getAsJsonArray(list).map { it.asJsonObject.deepCopy() }
            .filter { categoryId == null || type == null || it["category_id"].asString == categoryId }
            .forEachIndexed { index, item ->
                if (type == null) {
                    item.addProperty("parent_id", 0)
                } else {
                    item.addProperty("num", index + 1)
                    item.addProperty("stream_type", type)
                    item.add("category_ids", JsonArray().apply { add(item["category_id"].asString.toInt()) })
                    val id = item["stream_id"] ?: item["series_id"]
                    item.addProperty(if (type == "series") "cover" else "stream_icon", "$host/images/$type/$id.png")
                }
                result.add(item)
            }
        return result
    }

    private fun answer(exchange: HttpExchange): Triple<Int, String, ByteArray> {
        val data = data()
        val path = exchange.requestURI.path
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        if (path == "/player_api.php") {
            val user = user(data, query["username"], query["password"])
            val action = query["action"]
            val body = if (user == null || action == null || status(user) != "Active") {
                userInfo(data, user)
            } else {
                catalogue(data, user, action, query["category_id"])
                    ?: return Triple(400, JSON, "{\"error\":\"acao desconhecida: $action\"}".toByteArray())
            }
            return Triple(200, JSON, body.toString().toByteArray(Charsets.UTF_8))
        }
        val live = Regex("/live/([^/]+)/([^/]+)/(\\d+)\\.ts").matchEntire(path)
            ?: return Triple(404, JSON, "{\"error\":\"nao encontrado\"}".toByteArray())
        val (username, password, streamId) = live.destructured
        val user = user(data, username, password)
        if (user == null || status(user) != "Active") return Triple(403, JSON, "{\"error\":\"acesso negado\"}".toByteArray())
        val channels = data.getAsJsonObject("catalogues").getAsJsonObject(user["catalogue"].asString).getAsJsonArray("live")
        if (channels.none { it.asJsonObject["stream_id"].asString == streamId }) {
            return Triple(404, JSON, "{\"error\":\"canal nao encontrado\"}".toByteArray())
        }
        // Ten MPEG-TS null packets (sync byte 0x47, PID 0x1FFF).
        val packets = ByteArray(188 * 10) { i -> when (i % 188) { 0 -> 0x47; 1 -> 0x1F; 3 -> 0x10; else -> 0xFF }.toByte() }
        // Every known channel gets the same 1880 bytes of null packets with no audio or video, and
        // the response then ends, unlike a real live stream, which keeps carrying the channel's
        // programme.
        return Triple(200, "video/mp2t", packets)
    }

    companion object {
        private const val JSON = "application/json; charset=utf-8"

        fun start(port: Int = 0, dataFile: File = File("stubs/servers/data/portal.json")): PortalServer {
            val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
            val stand = PortalServer(http, dataFile)
            http.createContext("/") { exchange ->
                val (code, type, bytes) = try {
                    stand.answer(exchange)
                } catch (e: Exception) {
                    Triple(500, JSON, "{\"error\":\"${e.javaClass.simpleName}\"}".toByteArray())
                }
                exchange.responseHeaders.add("Content-Type", type)
                exchange.sendResponseHeaders(code, bytes.size.toLong())
                exchange.responseBody.use { it.write(bytes) }
            }
            http.start()
            return stand
        }
    }
}
