/*
 * Wraps a player composable so that torrent streams are first opened through the app's torrent
 * stream manager and then handed on with a local URL, while other streams pass straight through.
 * The host opens one TorrentPlayback for each stream id and retry count and keeps it in Compose
 * state. It maps the playback's state flow into three stages, which choose between the loading
 * screen, a retryable error screen and the player. TorrentStallNote reads the same handle and
 * draws only while the state is Playing and a stall description exists.
 */
package com.dallevan.app.ui.player

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.dallevan.app.DalleVanApplication
import com.dallevan.app.data.model.Content
import com.dallevan.app.data.model.Episode
import com.dallevan.app.data.model.Stream
import com.dallevan.app.data.torrent.TorrentStreamState
import com.dallevan.app.data.torrent.describeTorrentProgress
import com.dallevan.app.data.torrent.describeTorrentStall
import com.dallevan.app.data.torrent.platform.TorrentPlayback
import com.dallevan.app.ui.components.FullScreenErrorState
import com.dallevan.app.ui.theme.textPrimary
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/**
 * Plays a torrent-backed [stream] once the torrent manager has prepared it.
 * Streams the manager doesn't handle are passed straight to [playing].
 *
 * Until playable, the screen stays on the loading UI. A failure surfaces a
 * retryable error; once playback starts, [playing] is handed the local stream URL.
 * The playback is closed when the effect leaves composition or is restarted.
 */
@Composable
fun TorrentSourceHost(
    content: Content,
    episode: Episode?,
    stream: Stream,
    startIndex: Int?,
    endIndex: Int?,
    onChangeSource: () -> Unit,
    showStallNote: Boolean,
    playing: @Composable (Stream) -> Unit,
) {
    val context = LocalContext.current
    // The manager is remembered with no keys, so it is looked up once from the application
    // container and reused on every recomposition.
    val manager = remember {
        (context.applicationContext as DalleVanApplication).container.torrentStreamManager
    }

    // Keying on stream.id means refFor runs once per stream rather than on every recomposition; a
    // null ref plays the stream unchanged and skips everything below.
    if (!remember(stream.id) { manager.refFor(stream) != null }) {
        playing(stream); return
    }

    // Incrementing retryKey changes the keys of both the holder and the effect, so a retry makes a
    // fresh empty holder, closes the old playback and opens a new one.
    var retryKey by remember(stream.id) { mutableIntStateOf(0) }
    val torrent = remember(stream.id, retryKey) {
        mutableStateOf<TorrentPlayback?>(null)
    }
    // open runs inside the effect rather than during composition, so it runs once per key set; the
    // holder is null for the first frame, and the loading screen covers that frame.
    DisposableEffect(stream.id, retryKey) {
        val started = manager.open(stream, startIndex, endIndex)
        torrent.value = started
        onDispose { started.close() }
    }

    val handle = torrent.value ?: run {
        PlayerLoadingScreen(content, episode, canChangeSource = true,
            status = describeTorrentProgress(TorrentStreamState.Starting))
        return
    }

    // Collapsing states into stages with distinctUntilChanged keeps progress updates inside one
    // stage from re-running this branch choice; only the LOADING branch collects the full state
    // for its progress text.
    val stage by remember(handle) {
        handle.state.map { state ->
            when (state) {
                is TorrentStreamState.Playing -> TorrentStage.PLAYING
                is TorrentStreamState.Failed, TorrentStreamState.Closed -> TorrentStage.FAILED
                else -> TorrentStage.LOADING
            }
        }.distinctUntilChanged()
    }.collectAsStateWithLifecycle(TorrentStage.LOADING)

    when (stage) {
        TorrentStage.PLAYING -> {
            // The URL comes from the current state value; if that value is no longer Playing,
            // nothing is drawn until the stage catches up.
            val url = (handle.state.value as? TorrentStreamState.Playing)?.url ?: return
            // The copy is keyed by id and URL, so playing keeps receiving the same Stream instance
            // while the local URL stays unchanged.
            val localStream = remember(stream.id, url) { stream.copy(url = url) }
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                playing(localStream)
                TorrentStallNote(handle, showStallNote)
            }
        }
        TorrentStage.FAILED -> {
            // Closed also maps to FAILED but carries no error, so it falls back to the generic
            // message.
            val message = (handle.state.value as? TorrentStreamState.Failed)?.error?.message
                ?: "Couldn't play this torrent."
            FullScreenErrorState(
                message = message,
                onRetry = { retryKey += 1 },
                chooseSourceLabel = "Choose a Different Source",
                onChooseDifferentSource = onChangeSource,
            )
        }
        TorrentStage.LOADING -> {
            val state by handle.state.collectAsStateWithLifecycle()
            PlayerLoadingScreen(content, episode, canChangeSource = true,
                status = describeTorrentProgress(state))
        }
    }
}

/** Compact stall hint shown over the player while the torrent is playing. */
@Composable
private fun TorrentStallNote(handle: TorrentPlayback, show: Boolean) {
    if (!show) return
    val playing = handle.state.collectAsStateWithLifecycle().value as? TorrentStreamState.Playing ?: return
    // A null description means there is no stall to report, so nothing is drawn.
    val note = describeTorrentStall(playing.stats) ?: return
    Box(modifier = Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.BottomStart) {
        Text(
            text = note,
            style = MaterialTheme.typography.labelLarge,
            color = textPrimary,
            modifier = Modifier
                .background(Color.Black.copy(alpha = 0.65f), RoundedCornerShape(8.dp))
                .padding(horizontal = 12.dp, vertical = 6.dp),
        )
    }
}
