package com.fenriren.zyon.stubs

// Stands in for the games feed https://games.example/retornojogosmx.json (the day's football games
// and the channels showing them), which can't be had here. Tests point the host games.example at it
// through the "zyon.hosts" setting.

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.time.LocalDate
import java.time.format.DateTimeFormatter

/**
 * GET /retornojogosmx.json answers the games the data file lists for today's weekday (or for
 * ?data=YYYY-MM-DD), each stamped with that date and sorted by kick-off time. A data file that
 * can't be read gives 500; any other path 404.
 */
class GamesServer private constructor(private val server: HttpServer, private val dataFile: File) {
    val port: Int get() = server.address.port

    fun stop() = server.stop(0)

    private fun gamesFor(day: LocalDate): JsonArray {
        val week = JsonParser.parseString(dataFile.readText()).asJsonObject.getAsJsonObject("semana")
        val date = day.format(DateTimeFormatter.ofPattern("dd/MM/yyyy"))
        val games = week.getAsJsonArray(day.dayOfWeek.name)?.map { it.asJsonObject.deepCopy() }.orEmpty()
        val result = JsonArray()
        games.sortedBy { it.get("horario").asString }.forEach { game: JsonObject ->
            game.addProperty("data", date)
            result.add(game)
        }
        return result
    }

    companion object {
        fun start(port: Int = 0, dataFile: File = File("stubs/servers/data/games.json")): GamesServer {
            val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
            val stand = GamesServer(http, dataFile)
            http.createContext("/") { exchange ->
                val (code, body) = try {
                    if (exchange.requestURI.path != "/retornojogosmx.json") {
                        404 to "{\"erro\":\"nao encontrado\"}"
                    } else {
                        val asked = exchange.requestURI.query.orEmpty().split('&')
                            .firstOrNull { it.startsWith("data=") }?.substringAfter('=')
                        200 to stand.gamesFor(asked?.let(LocalDate::parse) ?: LocalDate.now()).toString()
                    }
                } catch (e: Exception) {
                    500 to "{\"erro\":\"${e.javaClass.simpleName}\"}"
                }
                val bytes = body.toByteArray(Charsets.UTF_8)
                exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
                exchange.sendResponseHeaders(code, bytes.size.toLong())
                exchange.responseBody.use { it.write(bytes) }
            }
            http.start()
            return stand
        }
    }
}
