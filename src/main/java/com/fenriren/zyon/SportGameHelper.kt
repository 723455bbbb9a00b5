/*
 * Finds a live channel in the local stream database for a sports game given as JSON and opens it
 * fullscreen in LiveActivity. openGameFromJson tries each named entry of "canais" in order, then
 * one query built from team names and competition. findFirstChannel runs a chain of database
 * searches, and normalized fuzzy matching picks the first fitting row. Lookups need a current auth
 * with a username; without one nothing matches and a toast is shown.
 */
package com.fenriren.zyon

import android.content.Intent
import android.text.TextUtils
import android.widget.Toast

import com.fenriren.zyon.database.DatabaseHelper
import com.fenriren.zyon.models.LiveStream

import java.text.Normalizer

import org.json.JSONObject

import unnamed.AuthRepository

object SportGameHelper {

    /**
     * Tries "nome", then "name", then "title", and returns an empty string when none is set.
     */
    private fun channelNameFromObject(obj: JSONObject): String {
        var name = obj.optString("nome", "")
        if (TextUtils.isEmpty(name)) {
            name = obj.optString("name", "")
        }
        if (TextUtils.isEmpty(name)) {
            name = obj.optString("title", "")
        }
        return name
    }

    private fun findFirstChannel(activity: SportActivity, query: String?): LiveStream? {
        if (query == null) return null
        
        val wanted = normalize(query)
        if (TextUtils.isEmpty(wanted)) return null

        val auth = AuthRepository.instance.currentAuth() ?: return null
        val username = auth.username
        if (TextUtils.isEmpty(username)) return null

        val db = DatabaseHelper.getInstance(activity)

        // Searches run in a fixed order, with the raw text first, then the accent-stripped text if
        // it differs, then the compacted normalized text, then broad family terms; the first match
        // wins.
        var match = matchFromSearch(db, username, query, wanted)
        if (match != null) return match

        val unaccented = stripAccents(query)
        if (unaccented != query) {
            match = matchFromSearch(db, username, unaccented, wanted)
            if (match != null) return match
        }

        match = matchFromSearch(db, username, wanted, wanted)
        if (match != null) return match

        // Broader searches for channel families with many variants
        if (wanted.contains("caztv") || wanted.contains("cazetv")) {
            match = matchFromSearch(db, username, "caze", wanted)
            if (match != null) return match
        }

        if (wanted.contains("globo")) {
            match = matchFromSearch(db, username, "globo", wanted)
            if (match != null) return match
        }

        return null
    }

    private fun isChannelMatch(channelName: String?, wanted: String?): Boolean {
        if (TextUtils.isEmpty(channelName) || TextUtils.isEmpty(wanted)) return false
        // Matching works by substring in either direction, so "sportv" matches a wanted "sportv2"
        // and the reverse.
        if (channelName == wanted) return true
        if (channelName!!.contains(wanted!!)) return true
        if (wanted.contains(channelName)) return true

        if (channelName.contains("caztv")) {
            if (wanted.contains("cazetv")) return true
        } else if (channelName.contains("cazetv")) {
            if (wanted.contains("caztv")) return true
        }

        // Any name of three or more characters also matches when its first three letters appear in
        // wanted, so "globonews" matches "globo" through "glo".
        if (channelName.length >= 3) {
            val prefix = channelName.substring(0, 3)
            if (wanted.contains(prefix)) return true
        }

        return false
    }

    private fun matchFromSearch(db: DatabaseHelper, username: String, query: String, wanted: String): LiveStream? {
        if (TextUtils.isEmpty(query)) return null
        // Only up to 100 rows per search are checked, and the first match in returned order is
        // used.
        val streams = db.searchLiveStreams(username, query, 100)
        
        for (stream in streams) {
            val streamName = normalize(stream.name)
            if (!TextUtils.isEmpty(streamName) && isChannelMatch(streamName, wanted)) {
                return stream
            }
        }
        return null
    }

    // Lowercases, removes accents and symbols and unifies common channel spellings
    private fun normalize(text: String?): String {
        if (text == null) return ""
        // Example: "Cazé TV" becomes "caze tv", which the "cazetv" rule skips because of the
        // space, so symbol removal yields "cazetv". This is why isChannelMatch accepts both
        // spellings.
        var n = stripAccents(text.trim()).lowercase()
        n = n.replace("premium", "premiere")
        n = n.replace("sporv", "sportv")
        n = n.replace("cazetv", "caztv")
        return n.replace(Regex("[^a-z0-9]+"), "")
    }

    @JvmStatic
    fun openGameFromJson(activity: SportActivity, json: String) {
        // Malformed JSON or any other throwable ends in the failure toast instead of a crash.
        try {
            val raw = JSONObject(json)
            val channels = raw.optJSONArray("canais")
            if (channels != null) {
                for (i in 0 until channels.length()) {
                    val channel = channels.optJSONObject(i)
                    if (channel != null) {
                        val channelName = channelNameFromObject(channel)
                        if (!TextUtils.isEmpty(channelName)) {
                            val match = findFirstChannel(activity, channelName)
                            if (match != null) {
                                openLiveChannel(activity, match)
                                return
                            }
                        }
                    }
                }
            }

            val competicao = raw.optString("competicao", "")
            val time1 = teamNameFromObject(raw, "time1", "Time 1")
            val time2 = teamNameFromObject(raw, "time2", "Time 2")
            // Example: "Flamengo", "Palmeiras" and "Brasileirão" form one query, which normalizes
            // to "flamengopalmeirasbrasileirao" for matching.
            val fallback = findFirstChannel(activity, "$time1 $time2 $competicao")

            if (fallback != null) {
                openLiveChannel(activity, fallback)
                return
            }

            showToast(activity, "Nenhum canal encontrado para este jogo.")

        } catch (t: Throwable) {
            showToast(activity, "Nao foi possivel abrir este jogo.")
        }
    }

    private fun openLiveChannel(activity: SportActivity, stream: LiveStream?) {
        if (stream == null) return
        val intent = Intent(activity, LiveActivity::class.java)
        // Sends the chosen stream id and a fullscreen flag; the keys must match what LiveActivity
        // reads.
        intent.putExtra("extra_open_channel_id", stream.streamId)
        intent.putExtra("extra_start_fullscreen", true)
        activity.startActivity(intent)
    }

    private fun showToast(activity: SportActivity, message: String) {
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
    }

    private fun stripAccents(text: String?): String {
        if (text == null) return ""
        // NFD splits a letter such as "ã" into "a" plus a combining mark, and the \p{M} pattern
        // removes the marks.
        return Normalizer.normalize(text, Normalizer.Form.NFD).replace(Regex("\\p{M}+"), "")
    }

    private fun teamNameFromObject(raw: JSONObject, key: String, defaultName: String): String {
        // Prefers times.<key>.nome, then a top-level string under key, then the default label such
        // as "Time 1".
        val team = raw.optJSONObject("times")?.optJSONObject(key)
        if (team != null) {
            val name = team.optString("nome", defaultName)
            if (!TextUtils.isEmpty(name)) return name
        }
        return raw.optString(key, defaultName)
    }
}
