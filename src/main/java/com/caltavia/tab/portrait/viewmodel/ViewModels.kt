/*
 * Holds the app's two view models. PairingViewModel takes a saved screen or cycles through pairing
 * codes, polling until one is paired, then publishes the screen in localScreen. ScreenViewModel
 * collects that flow and, for each screen, fetches the playlist and downloads each item's media
 * into filesDir/media. It sets readyToPlay once every item has a local path or falls back to
 * streaming. The factories pass their constructor arguments straight through.
 */
package com.caltavia.tab.portrait.viewmodel

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.caltavia.tab.portrait.data.PlaylistItemUI
import com.caltavia.tab.portrait.data.Screen
import com.caltavia.tab.portrait.data.ScreenRepository
import java.io.File
import java.io.IOException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch

// Seconds between asking whether the code was paired.
private const val POLL_SECONDS = 5

class PairingViewModel(private val repository: ScreenRepository) : ViewModel() {
    /**
     * Compose state read by the pairing UI; errorMessage holds the exception text from the last
     * failed attempt.
     */
    val isPaired = mutableStateOf(false)
    val pairingCode = mutableStateOf("")
    val remainingTime = mutableStateOf(0)
    val errorMessage = mutableStateOf<String?>(null)

    /**
     * A StateFlow rather than Compose state, so ScreenViewModel can collect it; it stays null
     * until pairing succeeds.
     */
    val localScreen = MutableStateFlow<Screen?>(null)

    init {
        startPairing()
    }

    fun resetPairing() {
        errorMessage.value = null
        startPairing()
    }

    // A saved screen means paired; else show codes, each until it runs out, until one is paired.
    private fun startPairing() {
        viewModelScope.launch {
            try {
                var screen = repository.getLocalScreen()
                while (screen == null) {
                    val (code, expiresIn) = repository.requestPairingCode()
                    pairingCode.value = code
                    remainingTime.value = expiresIn
                    // With expiresIn 30, the server is asked at 25, 20, 15, 10 and 5 seconds left,
                    // never at 0; at 0 the outer loop requests a fresh code.
                    while (screen == null && remainingTime.value > 0) {
                        delay(1_000)
                        remainingTime.value--
                        if (remainingTime.value > 0 && remainingTime.value % POLL_SECONDS == 0) {
                            screen = repository.checkPairing(code)
                        }
                    }
                }
                localScreen.value = screen
                isPaired.value = true
            } catch (e: IOException) {
                // An IOException ends this attempt, and a new one needs resetPairing.
                errorMessage.value = e.toString()
            }
        }
    }
}

class PairingViewModelFactory(private val repository: ScreenRepository) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = PairingViewModel(repository) as T
}

class ScreenViewModel(
    private val context: Context,
    private val repository: ScreenRepository,
    pairingViewModel: PairingViewModel
) : ViewModel() {
    val screen = MutableStateFlow<Screen?>(null)
    val playlistItems = MutableStateFlow<List<PlaylistItemUI>>(emptyList())
    val playlistMessage = MutableStateFlow<String?>(null)
    val isLoading = MutableStateFlow(false)
    val readyToPlay = MutableStateFlow(false)
    val cacheState = MutableStateFlow(CacheState())

    init {
        viewModelScope.launch {
            // filterNotNull skips the initial null; each distinct screen emitted triggers a full
            // load.
            pairingViewModel.localScreen.filterNotNull().collect { load(it) }
        }
    }

    private suspend fun load(paired: Screen) {
        screen.value = paired
        isLoading.value = true
        val items = repository.getPlaylist(paired.id)
        isLoading.value = false
        playlistMessage.value = if (items.isEmpty()) "No content has been assigned to this screen" else null
        cacheState.value = CacheState(isCaching = true)
        val dir = File(context.filesDir, "media").apply { mkdirs() }
        // For an empty playlist the lambda never runs, so the progress step never divides by a
        // size of zero.
        val cached = items.mapIndexed { i, item ->
            val file = File(dir, "${item.id}-${item.contentUrl.substringAfterLast('/')}")
            // An existing file is reused without a download; a failed download leaves localPath
            // null, so the item streams contentUrl.
            val ok = file.exists() || repository.downloadMedia(item.contentUrl, file)
            // With 4 items, progress steps through 25, 50, 75 and 100.
            cacheState.value = cacheState.value.copy(progress = (i + 1) * 100 / items.size)
            item.copy(localPath = if (ok) file.path else null)
        }
        playlistItems.value = cached
        cacheState.value = CacheState(progress = 100, isReady = true)
        readyToPlay.value = true
    }
}

class ScreenViewModelFactory(
    private val context: Context,
    private val repository: ScreenRepository,
    private val pairingViewModel: PairingViewModel
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        ScreenViewModel(context, repository, pairingViewModel) as T
}
