/*
 * Decides what the device shows: first a bundled intro video, then a loading view, a pairing error
 * with retry, a pairing code with countdown, or the player for the paired screen. One database and
 * repository are remembered and shared by both view models, and the screen view model also
 * receives the pairing view model. State from both models is read on each recomposition, and the
 * when block takes the first matching branch, so branch order sets priority.
 */
package com.caltavia.tab.portrait.ui

import android.net.Uri
import android.util.Log
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import com.caltavia.tab.portrait.data.AppDatabase
import com.caltavia.tab.portrait.data.PlaylistItemUI
import com.caltavia.tab.portrait.data.ScreenRepository
import com.caltavia.tab.portrait.network.ApiService
import com.caltavia.tab.portrait.viewmodel.PairingViewModel
import com.caltavia.tab.portrait.viewmodel.PairingViewModelFactory
import com.caltavia.tab.portrait.viewmodel.ScreenViewModel
import com.caltavia.tab.portrait.viewmodel.ScreenViewModelFactory

@Composable
fun PairingOrPlayerScreen() {
    val context = LocalContext.current
    // remember keeps a single database and repository for this composition instead of building new
    // ones on every recomposition.
    val db = remember { AppDatabase.getDatabase(context) }
    val repository = remember {
        ScreenRepository(
            context = context,
            api = ApiService,
            screenDao = db.screenDao(),
            playlistItemDao = db.playlistItemDao()
        )
    }

    val pairingViewModel: PairingViewModel = viewModel(factory = PairingViewModelFactory(repository))
    // It receives the application context rather than the composable's context, plus the same
    // pairing view model instance created above.
    val screenViewModel: ScreenViewModel = viewModel(
        factory = ScreenViewModelFactory(
            context.applicationContext,
            repository,
            pairingViewModel
        )
    )

    val isPaired by pairingViewModel.isPaired
    val pairingCode by pairingViewModel.pairingCode
    val remainingTime by pairingViewModel.remainingTime
    val errorMessage by pairingViewModel.errorMessage
    val localScreen by pairingViewModel.localScreen.collectAsState()

    val screen by screenViewModel.screen.collectAsState()
    val playlist by screenViewModel.playlistItems.collectAsState()
    val playlistMessage by screenViewModel.playlistMessage.collectAsState()
    val isLoading by screenViewModel.isLoading.collectAsState()
    val readyToPlay by screenViewModel.readyToPlay.collectAsState()

    // One-time intro video flag
    var introFinished by remember { mutableStateOf(false) }

    when {
        // The flag lives only in remember, not rememberSaveable, so the intro plays again whenever
        // this composition is recreated.
        !introFinished -> {
            val introVideoUri = Uri.parse("asset:///vypa_boot_video.mp4")
            // contentUrl and localPath hold the same asset URI.
            val introItem = PlaylistItemUI(
                id = -1,
                title = "Startup Video",
                mediaType = "video",
                contentUrl = introVideoUri.toString(),
                duration = 0,
                localPath = introVideoUri.toString()
            )
            // Setting the flag recomposes the screen, and control falls through to the loading,
            // error, pairing or playback branches.
            PlayerScreen(item = introItem, onPlaybackEnded = {
                introFinished = true
                Log.d("PairingOrPlayerScreen", "\u2705 Intro video finished \u2014 proceeding to playback")
            })
        }

        isLoading -> LoadingScreen()

        // Checked before pairing state, so an error message hides both the pairing and the
        // playback views until resetPairing clears it.
        errorMessage != null -> ErrorScreen(
            message = "Unable to Generate Pairing Code",
            onRetry = { pairingViewModel.resetPairing() }
        )

        !isPaired -> PairingScreen(
            pairingCode = pairingCode,
            remainingTime = remainingTime
        )

        isPaired -> {
            // When paired, show playback
            val currentScreen = localScreen ?: screen
            if (currentScreen != null) {
                PlayerContainer(
                    screenViewModel = screenViewModel,
                    screenId = currentScreen.id // pass actual screen ID
                )
            } else {
                LoadingScreen()
            }
        }

        else -> {}
    }
}
