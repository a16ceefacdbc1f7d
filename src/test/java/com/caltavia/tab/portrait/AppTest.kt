/*
 * Runs the app end to end under Robolectric against a local Python content server, started once
 * through StandIn. Tests advance the main looper by hand with waitFor and read the screen by
 * walking the Compose semantics tree. Each test clears the app's database singleton, while the
 * view model test uses its own in-memory database. Swapping baseUrl reaches the failure paths.
 */
package com.caltavia.tab.portrait

import android.app.Activity
import android.os.Looper
import android.view.*
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.*
import androidx.media3.ui.PlayerView
import androidx.room.Room
import com.caltavia.tab.portrait.data.*
import com.caltavia.tab.portrait.network.ApiService
import com.caltavia.tab.portrait.ui.PlayerScreen
import com.caltavia.tab.portrait.viewmodel.*
import java.io.File
import java.net.*
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer

/**
 * Requests sent here fail, which the tests use to reach the error and offline paths.
 */
private const val DOWN = "http://localhost:9/api/"

/** The content server's stand-in, on the app's default port. */
object StandIn {
    val api = "http://localhost:8080/api/"

    /**
     * Runs on first access to StandIn: it starts the server with its port and resource directory
     * and stops it at JVM exit. It then waits up to 100 tries of 100 ms for the port to accept,
     * and check throws if it never does.
     */
    init {
        val server = ProcessBuilder("python3", "stubs/content_server.py", "8080", "src/main/res/raw").start()
        Runtime.getRuntime().addShutdownHook(Thread { server.destroy() })
        check((1..100).any { Thread.sleep(100); runCatching { Socket("localhost", 8080).close() }.isSuccess })
    }

    private fun call(method: String, path: String, body: String? = null) = (URL(api + path).openConnection() as HttpURLConnection).run {
        requestMethod = method
        body?.let { doOutput = true; outputStream.write(it.toByteArray()) }
        inputStream.reader().readText()
    }

    /** An operator pairs the code with a new screen and sets its playlist. */
    fun pair(
        code: String = JSONObject(call("POST", "pairing-code")).getString("code"),
        playlist: String = """[{"title":"Logo","mediaType":"image","file":"audio_mix.gif","duration":2},
            {"title":"Ticker","mediaType":"ticker","file":"gone.png","duration":1}]"""
    ) = JSONObject(call("POST", "pairing-code/$code/screen?name=Lobby")).getInt("id").also { call("PUT", "screens/$it/playlist", playlist) }
}

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val context = RuntimeEnvironment.getApplication()
    private val db = Room.inMemoryDatabaseBuilder(context, AppDatabase::class.java).allowMainThreadQueries().build()
    private val repository = ScreenRepository(context, ApiService, db.screenDao(), db.playlistItemDao())
    private val isCode = Regex("\\d{6}")::matches
    private val ticker = listOf("Unsupported media type: ticker")

    @Before
    fun setUp() {
        // With the choreographer paused, frames advance only when waitFor idles the main looper.
        ShadowChoreographer.setPaused(true)
        ApiService.baseUrl = StandIn.api
        // Each test is a new device.
        AppDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    // Steps the main looper, letting the app's other threads run, until the condition holds.
    private fun waitFor(steps: Int = 600, step: Long = 250, condition: () -> Boolean) =
        assertTrue((1..steps).any { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step)); Thread.sleep(10); condition() })

    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup()

    private fun Activity.nodes(): List<SemanticsNode> {
        // The content view's first child is the Compose host, and its first child is cast to
        // RootForTest; unmerged nodes keep each Text separate.
        val root = (findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(0) as RootForTest
        fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::all)
        return all(root.semanticsOwner.unmergedRootSemanticsNode)
    }

    private fun Activity.texts() = nodes().flatMap {
        // Content descriptions are included, so described images appear alongside text.
        it.config.getOrNull(SemanticsProperties.Text).orEmpty().map { t -> t.text } + it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
    }

    @Test
    fun pairsThenPlaysTheLoopAndARestartSkipsPairing() {
        val app = launch().get()
        // The intro cannot be decoded here: it fails and hands over.
        waitFor { app.texts().any(isCode) && app.texts().any(Regex("Expires in \\d+ seconds")::matches) }
        StandIn.pair(app.texts().first(isCode))
        // Empty text means an item is playing; a single media file means only the image
        // downloaded, since the ticker's missing file fails and is deleted.
        waitFor { app.texts().isEmpty() && File(app.filesDir, "media").list()?.size == 1 }
        // The image stays 2 s (real time here), then the next item, then the loop wraps.
        val shown = System.nanoTime()
        waitFor { app.texts() == ticker }
        // 1.9 s leaves slack below the image's 2 s duration.
        assertTrue(System.nanoTime() - shown > 1_900_000_000)
        waitFor { app.texts().isEmpty() }

        val second = launch().get()
        // The assertion runs at every step, so a code that appears even briefly fails the test.
        waitFor { assertFalse(second.texts().any(isCode)); second.texts() == ticker }
    }

    @Test
    fun failedPairingRetriesThenRenewsTheCodeAndShowsAnEmptyPlaylist() {
        ApiService.baseUrl = DOWN
        val app = launch().get()
        waitFor { app.texts() == listOf("Unable to Generate Pairing Code", "Retry") }
        ApiService.baseUrl = StandIn.api
        // Clicks the first node with a click action, the Retry button of the error view.
        app.nodes().firstNotNullOf { it.config.getOrNull(SemanticsActions.OnClick) }.action!!()
        waitFor { app.texts().any(isCode) }
        val code = app.texts().first(isCode)
        // Up to 1000 steps of 250 ms gives the first code time to expire and be replaced.
        waitFor(1000) { app.texts().any(isCode) && code !in app.texts() }
        StandIn.pair(app.texts().first(isCode), "[]")
        waitFor { app.texts() == listOf("No content has been assigned to this screen") }
    }

    private fun screenViewModel() = ScreenViewModel(context, repository, PairingViewModel(repository))

    @Test
    fun loadingThenMediaIsCachedOnceAndTheSavedPlaylistPlaysWhenTheServerIsDown() {
        // The screen is saved with an id the server knows, so the new PairingViewModel skips
        // pairing.
        db.screenDao().insert(Screen(StandIn.pair(), "Lobby"))
        // Answers nothing until it closes.
        val waiting = ServerSocket(0).use {
            ApiService.baseUrl = "http://localhost:${it.localPort}/api/"
            // The fresh PairingViewModel hands the saved screen to this ScreenViewModel, whose
            // playlist request then waits on the silent listener.
            screenViewModel().apply { waitFor { isLoading.value } }
        }
        // Closing the listener fails the request, and the repository falls back to the saved
        // playlist.
        waitFor { !waiting.isLoading.value }
        ApiService.baseUrl = StandIn.api
        val online = screenViewModel()
        waitFor { online.readyToPlay.value }
        val items = online.playlistItems.value
        assertEquals(listOf("Logo", "Ticker"), items.map { it.title })
        assertEquals(436, File(items[0].localPath!!).length())
        assertNull(items[1].localPath) // no such file: it streams

        // Overwriting the cached file shows later whether the offline load downloads it again.
        File(items[0].localPath!!).writeText("cached")
        ApiService.baseUrl = DOWN
        val offline = screenViewModel()
        waitFor { offline.readyToPlay.value }
        // The saved rows plus the existing file rebuild the same items, localPath included, while
        // the ticker's failed download leaves its path null.
        assertEquals(items, offline.playlistItems.value)
        assertEquals("cached", File(items[0].localPath!!).readText())
    }

    @Test
    fun audioShowsTheGifWhilePlayingThenEndsAndEachVideoIsShown() {
        val app = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val tone = File("src/test/resources/tone.wav").absolutePath
        var ended = false
        val item = mutableStateOf(PlaylistItemUI(1, "Tone", "audio", tone, 0, tone))
        app.setContent { PlayerScreen(item.value) { ended = true } }
        waitFor(step = 20) { "Playing animation" in app.texts() }
        waitFor { ended && app.texts() == listOf("Audio paused") }

        // Searches the view tree depth first for a PlayerView and returns its current media URI.
        fun uri(v: View = app.window.decorView): Any? = (v as? PlayerView)?.player?.currentMediaItem?.localConfiguration?.uri
            ?: (v as? ViewGroup)?.run { (0 until childCount).firstNotNullOfOrNull { uri(getChildAt(it)) } }
        for (video in listOf("a.mp4", "b.mp4")) {
            item.value = PlaylistItemUI(2, video, "video", video, 0)
            // The positional 20 is steps, not step: each video gets 20 looper steps of 250 ms.
            waitFor(20) { uri().toString() == video }
        }
    }
}
