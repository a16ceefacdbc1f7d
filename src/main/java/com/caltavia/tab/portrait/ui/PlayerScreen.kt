/*
 * Shows one playlist item full-screen, preferring a cached local file over the remote URL and
 * picking an image, video, audio or fallback screen by media type. The video and audio screens
 * each build an ExoPlayer remembered per source and attach a listener in a DisposableEffect. That
 * listener copies buffering and playing state into Compose state and calls onPlaybackEnded on
 * completion or error. When the effect is disposed, because the source changes or the screen
 * leaves composition, the listener is removed and the player released. ImagePlayer never calls
 * onPlaybackEnded, and the audio screen shows a GIF from raw resources while playing.
 */
package com.caltavia.tab.portrait.ui

import android.net.Uri
import android.util.Log
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import coil.ImageLoader
import coil.compose.rememberAsyncImagePainter
import coil.decode.GifDecoder
import com.caltavia.tab.portrait.R
import com.caltavia.tab.portrait.data.PlaylistItemUI
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

private const val TAG = "PlayerScreen"

@Composable
fun PlayerScreen(
    item: PlaylistItemUI,
    onPlaybackEnded: () -> Unit
) {
    // Prefer the cached local file when it exists
    val mediaSource = if (!item.localPath.isNullOrEmpty() && File(item.localPath).exists()) {
        Log.d(TAG, "🎵 Using cached file: ${item.localPath}")
        item.localPath
    } else {
        Log.d(TAG, "🌐 Streaming from remote: ${item.contentUrl}")
        // Fallback to URL for streaming
        item.contentUrl
    }

    // Matching is case-insensitive, so "Video" selects VideoPlayer; any other string, including an
    // empty one, shows UnsupportedTypeScreen with the original text.
    when (item.mediaType.lowercase()) {
        "image" -> ImagePlayer(mediaSource)
        "video" -> VideoPlayer(mediaSource, onPlaybackEnded)
        "audio" -> AudioPlayer(mediaSource, onPlaybackEnded)
        else -> UnsupportedTypeScreen(item.mediaType)
    }
}

@Composable
fun ImagePlayer(source: String) {
    // A source starting with "/" is treated as a filesystem path and wrapped as a file URI; any
    // other string, such as a remote URL, is parsed unchanged.
    val painter = rememberAsyncImagePainter(
        if (source.startsWith("/")) Uri.fromFile(File(source)) else Uri.parse(source)
    )
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        Image(
            painter = painter,
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Fit
        )
    }
}

@Composable
fun VideoPlayer(
    source: String,
    onPlaybackEnded: () -> Unit
) {
    val context = LocalContext.current
    val uri = if (source.startsWith("/")) Uri.fromFile(File(source)) else Uri.parse(source)
    // Starts as FIT; the LaunchedEffect below switches it to FILL for portrait video once the
    // format is known.
    var resizeMode by remember { mutableStateOf(AspectRatioFrameLayout.RESIZE_MODE_FIT) }
    var isLoading by remember { mutableStateOf(true) }

    // DataSource.Factory for the player's media source factory
    val dataSourceFactory = DefaultDataSource.Factory(context)
    // Keyed on source, so a new item builds a new player, and the DisposableEffect keyed on the
    // old instance releases the old one.
    val player = remember(source) {
        ExoPlayer.Builder(context)
            .setMediaSourceFactory(DefaultMediaSourceFactory(dataSourceFactory))
            .build()
            .apply {
                setMediaItem(MediaItem.fromUri(uri))
                prepare()
                playWhenReady = true
            }
    }

    DisposableEffect(player) {
        val listener = object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                // Any state other than BUFFERING hides the spinner, including IDLE after an error.
                isLoading = state == Player.STATE_BUFFERING
                if (state == Player.STATE_ENDED) {
                    onPlaybackEnded()
                }
            }

            override fun onPlayerError(error: PlaybackException) {
                Log.e(TAG, "🎥 Video error: ${error.message}")
                // An error sends the same signal as completion, so the caller gets one end
                // callback either way.
                onPlaybackEnded()
            }
        }

        player.addListener(listener)
        onDispose {
            player.removeListener(listener)
            // The listener is removed before release, so no callback from this player reaches the
            // Compose state after disposal.
            player.release()
        }
    }

    // Detect video orientation
    LaunchedEffect(player) {
        // Polls every 50 ms until the first video format is reported. The loop also stops when the
        // effect is cancelled, for example when player changes; videoFormat can then still be
        // null, and the let below is skipped.
        while (player.videoFormat == null && isActive) {
            delay(50)
        }
        player.videoFormat?.let { format ->
            resizeMode = if (format.width >= format.height)
                AspectRatioFrameLayout.RESIZE_MODE_FIT
            else
                AspectRatioFrameLayout.RESIZE_MODE_FILL
        }
    }

    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        if (isLoading) {
            CircularProgressIndicator()
        }

        // factory runs only once per view; later player and resizeMode changes reach the view through update.
        AndroidView(
            factory = {
                PlayerView(it).apply {
                    this.player = player
                    useController = false
                    this.resizeMode = resizeMode
                }
            },
            modifier = Modifier.fillMaxSize(),
            update = {
                it.player = player
                it.resizeMode = resizeMode
            }
        )
    }
}


@Composable
fun AudioPlayer(
    source: String,
    onPlaybackEnded: () -> Unit
) {
    val context = LocalContext.current
    val uri = if (source.startsWith("/")) Uri.fromFile(File(source)) else Uri.parse(source)
    var isLoading by remember { mutableStateOf(true) }
    var isPlaying by remember { mutableStateOf(false) }
    
    // Use plain ExoPlayer for audio (NO PlayerView)
    val audioPlayer = remember(source) {
        ExoPlayer.Builder(context)
            .build()
            .apply {
                setMediaItem(MediaItem.fromUri(uri))
                prepare()
                playWhenReady = true
            }
    }

    DisposableEffect(audioPlayer) {
        val listener = object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                isLoading = state == Player.STATE_BUFFERING
                // READY alone is not enough, because playWhenReady must also be true;
                // onIsPlayingChanged below then tracks later pauses and resumes.
                isPlaying = state == Player.STATE_READY && audioPlayer.playWhenReady
                if (state == Player.STATE_ENDED) {
                    onPlaybackEnded()
                }
            }

            override fun onIsPlayingChanged(isPlayingValue: Boolean) {
                isPlaying = isPlayingValue
            }

            override fun onPlayerError(error: PlaybackException) {
                Log.e("AudioPlayer", "🎵 Audio error: ${error.message}")
                onPlaybackEnded()
            }
        }

        audioPlayer.addListener(listener)
        onDispose {
            audioPlayer.removeListener(listener)
            audioPlayer.release()
        }
    }

    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        // Loading takes priority over playing. In any other case, such as IDLE or ENDED, the
        // paused text shows.
        if (isLoading) {
            CircularProgressIndicator()
        } else if (isPlaying) {
            AudioGifAnimation()
        } else {
            Text("Audio paused", textAlign = TextAlign.Center)
        }
    }
}

@Composable
fun AudioGifAnimation() {
    val ctx = LocalContext.current
    // A loader with GifDecoder is needed for Coil to animate the GIF. It is remembered so it is
    // built only once while this composable stays in composition.
    val imageLoader = remember {
        ImageLoader.Builder(ctx)
            .components {
                add(GifDecoder.Factory())
            }
            .build()
    }

    // The android.resource URI is built from the package name and the raw resource id, and Coil
    // resolves it like any other URI.
    val gifUri = Uri.parse("android.resource://${ctx.packageName}/${R.raw.audio_mix}")
        .also { Log.d("AudioGifAnimation", "Loading centered GIF: $it") }

    val gifPainter = rememberAsyncImagePainter(
        model = gifUri,
        imageLoader = imageLoader
    )

    // Centered GIF
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(0.dp)
            .background(Color.Black),
        contentAlignment = Alignment.Center
    ) {
        Image(
            painter = gifPainter,
            contentDescription = "Playing animation",

            modifier = Modifier
                .fillMaxWidth(0.8f)  // 80% of parent width
                .fillMaxHeight(0.8f), // 80% of parent height

            contentScale = ContentScale.Fit
        )
    }
}

@Composable
fun UnsupportedTypeScreen(type: String) {
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        Text("Unsupported media type: $type")
    }
}
