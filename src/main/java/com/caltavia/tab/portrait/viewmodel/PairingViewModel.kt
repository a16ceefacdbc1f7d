package com.caltavia.tab.portrait.viewmodel

import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.caltavia.tab.portrait.data.Screen
import com.caltavia.tab.portrait.data.ScreenRepository
import java.io.IOException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

// Seconds between asking whether the code was paired.
private const val POLL_SECONDS = 5

class PairingViewModel(private val repository: ScreenRepository) : ViewModel() {
    val isPaired = mutableStateOf(false)
    val pairingCode = mutableStateOf("")
    val remainingTime = mutableStateOf(0)
    val errorMessage = mutableStateOf<String?>(null)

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
                    val code = repository.requestPairingCode()
                    pairingCode.value = code.code
                    remainingTime.value = code.expiresIn
                    while (screen == null && remainingTime.value > 0) {
                        delay(1_000)
                        remainingTime.value--
                        if (remainingTime.value > 0 && remainingTime.value % POLL_SECONDS == 0) {
                            screen = repository.checkPairing(code.code)
                        }
                    }
                }
                localScreen.value = screen
                isPaired.value = true
            } catch (e: IOException) {
                errorMessage.value = e.toString()
            }
        }
    }
}

class PairingViewModelFactory(private val repository: ScreenRepository) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = PairingViewModel(repository) as T
}
