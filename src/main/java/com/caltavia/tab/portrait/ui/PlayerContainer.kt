/*
 * Provides the Compose screens for loading, errors, pairing and playback. PlayerContainer reads
 * four StateFlows from ScreenViewModel and picks one view: a message wins, then caching progress
 * until readyToPlay is true, then the playlist loop. A played counter drives the loop: each
 * increment moves to the next item, and the index wraps by the list size.
 */
package com.caltavia.tab.portrait.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp
import com.caltavia.tab.portrait.viewmodel.ScreenViewModel
import kotlinx.coroutines.delay

/**
 * Fills the screen and centers its children in a column; this is the shared layout for the other
 * screens.
 */
@Composable
private fun Centered(content: @Composable () -> Unit) {
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) { content() }
}

@Composable
fun LoadingScreen() {
    Centered { CircularProgressIndicator() }
}

@Composable
fun ErrorScreen(message: String, onRetry: () -> Unit) {
    Centered {
        Text(message)
        Button(onClick = onRetry) { Text("Retry") }
    }
}

@Composable
fun PairingScreen(pairingCode: String, remainingTime: Int) {
    Centered {
        Text(pairingCode, fontSize = 72.sp)
        Text("Expires in $remainingTime seconds")
    }
}

@Composable
fun PlayerContainer(screenViewModel: ScreenViewModel, screenId: Int) {
    val items by screenViewModel.playlistItems.collectAsState()
    val playlistMessage by screenViewModel.playlistMessage.collectAsState()
    val readyToPlay by screenViewModel.readyToPlay.collectAsState()
    val cacheState by screenViewModel.cacheState.collectAsState()
    // Items played; a new screen starts from the first.
    var played by remember(screenId) { mutableIntStateOf(0) }

    when {
        playlistMessage != null -> Centered { Text(playlistMessage!!) }

        !readyToPlay -> Centered {
            Text("Caching media ${cacheState.progress}%")
            // Progress arrives as 0 to 100, so it is scaled to the indicator's 0 to 1 range.
            LinearProgressIndicator(progress = { cacheState.progress / 100f })
        }

        // Keying on played discards the previous item's subtree, so PlayerScreen and the timer
        // start fresh for each item, even when one item repeats; with 2 items, played 3 shows
        // index 1.
        items.isNotEmpty() -> key(played) {
            val item = items[played % items.size]
            PlayerScreen(item = item, onPlaybackEnded = { played++ })
            // Video and audio end themselves; the rest after their duration.
            if (item.mediaType.lowercase() !in setOf("video", "audio")) {
                LaunchedEffect(Unit) {
                    // A duration of 0 advances right away.
                    delay(item.duration * 1_000L)
                    played++
                }
            }
        }
    }
}
