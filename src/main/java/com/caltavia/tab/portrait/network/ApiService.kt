/*
 * Talks to the content server over HttpURLConnection: each call builds a URL from baseUrl, reads
 * the whole body as text and parses it with org.json into app types. Failures surface as
 * IOException, including HTTP error statuses, which make the connection's inputStream throw.
 */
package com.caltavia.tab.portrait.network

import com.caltavia.tab.portrait.data.PlaylistItemUI
import com.caltavia.tab.portrait.data.Screen
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/** The content server's API; a call that fails throws an IOException. */
object ApiService {
    /** Setting: the server's API, by default on this machine. */
    var baseUrl = "http://localhost:8080/api/"

    /** A new code and its seconds. */
    fun requestPairingCode() = JSONObject(call("POST", "pairing-code")).let { it.getString("code") to it.getInt("expiresIn") }

    /**
     * optJSONObject gives null when the response has no screen object, and callers read that as
     * not paired yet.
     */
    fun checkPairing(code: String): Screen? = JSONObject(call("GET", "pairing-code/$code"))
        .optJSONObject("screen")?.let { Screen(it.getInt("id"), it.getString("name")) }

    fun getPlaylist(screenId: Int): List<PlaylistItemUI> {
        val items = JSONArray(call("GET", "screens/$screenId/playlist"))
        return List(items.length()) { i ->
            with(items.getJSONObject(i)) {
                // Position and localPath keep their defaults here; the repository sets them.
                PlaylistItemUI(getInt("id"), getString("title"), getString("mediaType"), getString("contentUrl"), getInt("duration"))
            }
        }
    }

    fun download(url: String, file: File) {
        open(url).inputStream.use { input -> file.outputStream().use { input.copyTo(it) } }
    }

    private fun call(method: String, path: String): String =
        open(baseUrl + path).apply { requestMethod = method }.inputStream.bufferedReader().use { it.readText() }

    private fun open(url: String) = (URL(url).openConnection() as HttpURLConnection).apply {
        connectTimeout = 5_000
        readTimeout = 15_000
    }
}
