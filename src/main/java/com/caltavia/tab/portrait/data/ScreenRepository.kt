/*
 * Sits between the view models, the HTTP API and the Room tables, running each blocking call on
 * the IO dispatcher. A paired screen and each fetched playlist are saved as they arrive, and the
 * saved playlist is the fallback when the network fails.
 */
package com.caltavia.tab.portrait.data

import android.content.Context
import com.caltavia.tab.portrait.network.ApiService
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ScreenRepository(
    private val context: Context,
    private val api: ApiService,
    private val screenDao: ScreenDao,
    private val playlistItemDao: PlaylistItemDao
) {
    suspend fun getLocalScreen(): Screen? = withContext(Dispatchers.IO) { screenDao.getScreen() }

    suspend fun requestPairingCode() = withContext(Dispatchers.IO) { api.requestPairingCode() }

    /** The paired screen, saved; null while the code is not paired. */
    suspend fun checkPairing(code: String): Screen? = withContext(Dispatchers.IO) {
        api.checkPairing(code)?.also { screenDao.insert(it) }
    }

    /** The playlist from the server, saved; the saved one when the server cannot be reached. */
    suspend fun getPlaylist(screenId: Int): List<PlaylistItemUI> = withContext(Dispatchers.IO) {
        try {
            // Positions come from the list index, e.g. the third item gets 2, so the saved rows
            // read back in server order; a JSON error is not an IOException and propagates.
            val items = api.getPlaylist(screenId).mapIndexed { i, item -> item.copy(position = i) }
            playlistItemDao.deleteAll()
            playlistItemDao.insertAll(items)
            items
        } catch (e: IOException) {
            playlistItemDao.getAll()
        }
    }

    suspend fun downloadMedia(url: String, file: File): Boolean = withContext(Dispatchers.IO) {
        try {
            api.download(url, file)
            true
        } catch (e: IOException) {
            // Removes a partial file, since load treats any existing file as already cached.
            file.delete()
            false
        }
    }
}
