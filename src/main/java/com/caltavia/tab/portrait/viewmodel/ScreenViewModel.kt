package com.caltavia.tab.portrait.viewmodel

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.caltavia.tab.portrait.data.PlaylistItemUI
import com.caltavia.tab.portrait.data.Screen
import com.caltavia.tab.portrait.data.ScreenRepository
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch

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
        // Each item's media is downloaded once.
        val dir = File(context.filesDir, "media").apply { mkdirs() }
        val cached = items.mapIndexed { i, item ->
            val file = File(dir, "${item.id}-${item.contentUrl.substringAfterLast('/')}")
            val ok = file.exists() || repository.downloadMedia(item.contentUrl, file)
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
