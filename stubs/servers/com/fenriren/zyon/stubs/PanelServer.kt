package com.fenriren.zyon.stubs

// Stands in for the reseller panel https://panel.example (each reseller's portals, the note for the
// login screen, the branding colour and logo, and the devices registered by MAC), which can't be
// had here. Tests point that host at this server through the "zyon.hosts" setting.

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import javax.imageio.ImageIO

/**
 * Answers from its data file (resellers with their portals, note, branding, registered and blocked
 * devices):
 * - GET /api/panel?reseller_id=R&mac=M: the reseller's portals and note, and M registered with R;
 *   without reseller_id, the reseller M is registered with. Unknown reseller: 404 with a note and no
 *   portals; blocked device: 403 likewise; unregistered device without an ID: 404 with a note only.
 * - GET /api/config?reseller_id=R: the reseller's name and background colour.
 * - GET /api/logo?reseller_id=R: a PNG in the reseller's logo colour.
 */
class PanelServer private constructor(private val server: HttpServer, private val dataFile: File) {
    val port: Int get() = server.address.port

    /** MACs registered while running, by reseller ID (added to the data file's own). */
    private val registered = mutableMapOf<String, MutableSet<String>>()

    fun stop() = server.stop(0)

    private fun devices(reseller: JsonObject): Set<String> =
        reseller.getAsJsonArray("devices").map { it.asString }.toSet() + registered[reseller["id"].asString].orEmpty()

    private fun fill(template: String, values: Map<String, String>) =
        values.entries.fold(template) { text, (key, value) -> text.replace("{$key}", value) }

    @Synchronized
    private fun answer(path: String, query: Map<String, String>): Triple<Int, String, ByteArray> {
        val data = JsonParser.parseString(dataFile.readText()).asJsonObject
        val notes = data.getAsJsonObject("notes")
        val resellers = data.getAsJsonArray("resellers").map { it.asJsonObject }
        val mac = query["mac"].orEmpty()
        val id = query["reseller_id"]
        val reseller = if (id != null) resellers.firstOrNull { it["id"].asString == id }
            else resellers.firstOrNull { mac.isNotEmpty() && mac in devices(it) }
        val values = mapOf("id" to id.orEmpty(), "mac" to mac)
        fun note(code: Int, key: String, portals: Boolean) = json(code, JsonObject().apply {
            addProperty("note", fill(notes[key].asString, values))
            if (portals) add("portals", JsonArray())
        })
        if (reseller == null) {
            return when {
                path !in setOf("/api/panel", "/api/config", "/api/logo") -> json(404, JsonObject())
                id == null -> note(404, "unknown_device", false)
                else -> note(404, "unknown_reseller", true)
            }
        }
        val branding = reseller.getAsJsonObject("branding")
        return when (path) {
            "/api/panel" -> {
                if (mac in reseller.getAsJsonArray("blocked_devices").map { it.asString }) {
                    return note(403, "blocked_device", true)
                }
                if (mac.isNotEmpty()) registered.getOrPut(reseller["id"].asString) { mutableSetOf() }.add(mac)
                val portals = reseller.getAsJsonArray("portals")
                json(200, JsonObject().apply {
                    addProperty("reseller_id", reseller["id"].asString)
                    addProperty("name", reseller["name"].asString)
                    addProperty("note", fill(reseller["note"].asString,
                        values + mapOf("name" to reseller["name"].asString, "portals" to portals.size().toString())))
                    add("portals", portals)
                })
            }
            "/api/config" -> json(200, JsonObject().apply {
                addProperty("name", reseller["name"].asString)
                addProperty("background_color", branding["background_color"].asString)
            })
            "/api/logo" -> {
                val rgb = Integer.parseInt(branding["logo_color"].asString.removePrefix("#"), 16)
                val image = BufferedImage(160, 64, BufferedImage.TYPE_INT_RGB)
                for (x in 0 until 160) for (y in 0 until 64) image.setRGB(x, y, rgb)
                val out = ByteArrayOutputStream()
                ImageIO.write(image, "png", out)
                Triple(200, "image/png", out.toByteArray())
            }
            else -> json(404, JsonObject())
        }
    }

    private fun json(code: Int, body: JsonObject) = Triple(code, "application/json; charset=utf-8", body.toString().toByteArray())

    companion object {
        fun start(port: Int = 0, dataFile: File = File("stubs/servers/data/panel.json")): PanelServer {
            System.setProperty("java.awt.headless", "true")
            val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
            val stand = PanelServer(http, dataFile)
            http.createContext("/") { exchange ->
                val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
                    .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
                val (code, type, bytes) = try {
                    stand.answer(exchange.requestURI.path, query)
                } catch (e: Exception) {
                    stand.json(500, JsonObject().apply { addProperty("error", e.javaClass.simpleName) })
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
