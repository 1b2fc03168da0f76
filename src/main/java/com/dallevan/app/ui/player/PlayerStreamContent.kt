/*
 * Picks, per stream, whether playback runs in VLC or the built-in player, and renders the matching
 * composable. The class holds the view model, screen state, context and observed state holders,
 * and invoke reads them on each recomposition. Per-stream values are remembered under stream.id,
 * so a new stream resets the resume position, the attempt number and the starting player. The
 * vlcStartMs holder drives the branch: each player's callback writes it, and the next
 * recomposition renders the other player. Add-on subtitles load asynchronously and go to whichever
 * player is shown.
 */
package com.dallevan.app.ui.player

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import com.dallevan.app.data.addon.AddonSubtitle
import com.dallevan.app.data.model.PlayerPreferences
import com.dallevan.app.data.model.Stream
import org.videolan.libvlc.util.VLCUtil

/**
 * Renders one resolved stream, choosing between VLC and the built-in player.
 */
internal class PlayerStreamContent(
    private val viewModel: PlayerViewModel,
    private val state: PlayerScreenUiState,
    private val context: Context,
    private val changeSource: () -> Unit,
    private val onBack: () -> Unit,
    private val preferencesState: State<PlayerPreferences>,
    private val vlcBufferingState: MutableState<Boolean>,
    private val playbackPhaseState: State<PlaybackPhase>,
    private val audioTracksState: State<List<AudioTrackOption>>,
    private val subtitleTracksState: State<List<SubtitleTrackOption>>,
    private val qualityOptionsState: State<List<QualityOption>>,
) {

    /**
     * Must only be called while state is Ready, since the cast below throws for any other state;
     * that cast also lets later lines read state.content and state.episode directly.
     */
    @Composable
    operator fun invoke(stream: Stream) {
        val streamUrl = stream.url

        val titleKey = viewModel.titleKey
        val contentTitle = (state as PlayerScreenUiState.Ready).content.title
        val episode = state.episode
        // Builds the title passed to an external player, for example "Show S2E5" for season 2
        // episode 5, or just the content title when there is no episode.
        val displayTitle = listOfNotNull(
            contentTitle,
            episode?.let { "S${it.seasonNumber}E${it.episodeNumber}" },
        ).joinToString(" ")

        // Has no key, so the CPU check runs once for the lifetime of this composition rather than
        // once per stream.
        val vlcCapable = remember { VLCUtil.hasCompatibleCPU(context) }
        // Read once per stream, so the resume point does not change while that stream stays on
        // screen.
        val initialResume = remember(stream.id) { viewModel.resumePositionMs() }
        // The add-ons' subtitles for the title (and episode), the preferred language first.
        val addonSubtitles by produceState(emptyList<AddonSubtitle>(), state.content.id, episode) {
            // Restarts when the content id or the episode changes; until the lookup returns, both
            // players get an empty list.
            value = FindAddonSubtitlesCallback(viewModel)(state.content.id)
        }

        // VLC is the first player only when there is a URL, the CPU is compatible and the title's
        // saved choice is VLC. Because this is remembered per stream, changing the saved choice
        // takes effect on the next stream.
        val startInVlc = remember(stream.id) {
            streamUrl != null && vlcCapable &&
                DevicePlayerPrefs.playerFor(context, titleKey) == PreferredPlayer.VLC
        }
        // Non-null while playback runs in VLC; holds the position VLC starts from.
        val vlcStartMs = remember(stream.id) {
            // A missing resume position becomes 0, so VLC starts from the beginning.
            mutableStateOf<Long?>(if (startInVlc) (initialResume ?: 0L) else null)
        }
        // The position the built-in player resumes from; the VLC handoff below updates it.
        val lastPositionMs = remember(stream.id) { mutableStateOf(initialResume) }
        // Saves the chosen player for this title only, which startInVlc reads for later streams.
        val onPlayerChosen: (PreferredPlayer) -> Unit = { player ->
            DevicePlayerPrefs.setTitlePlayer(context, titleKey, player)
        }

        val vlcStartValue = vlcStartMs.value
        // Taken once per stream, so recompositions and player switches do not advance the attempt
        // count.
        val attempt = remember(stream.id) { SourceAttempts.next(titleKey) }
        // The label follows the same test as the branch below, so the tracker always names the
        // player that is actually shown.
        val activePlayer = when {
            vlcStartValue != null && streamUrl != null -> "vlc"
            else -> "builtin"
        }
        // Switching players builds a new tracker that keeps the same attempt number.
        val healthTracker = remember(stream.id, activePlayer) {
            viewModel.newHealthTracker(stream, activePlayer, attempt)
        }

        // Switching is driven by vlcStartMs. VLC's onUseBuiltInPlayer clears it and hands over to
        // the built-in player, keeping the earlier position when the reported one is not positive.
        // The built-in player's onUseVlcEngine sets it and moves playback into VLC at that position.
        if (vlcStartValue != null && streamUrl != null) {
            // Handoff example: if VLC reports 42000 ms, the built-in player resumes at 42000; if
            // it reports 0, lastPositionMs keeps its earlier value. The external-player callback
            // records the attempt and returns whether the launch succeeded.
            VlcPlaybackContent(
                content = state.content,
                episode = episode,
                streamUrl = streamUrl,
                startMs = vlcStartValue,
                preferences = preferencesState.value,
                addonSubtitles = addonSubtitles,
                onReportProgress = VlcReportProgressCallback(viewModel),
                tracker = healthTracker,
                onPhaseChanged = viewModel::onPlaybackPhaseChanged,
                onPlaceholderVideo = VlcPlaceholderVideoCallback(viewModel),
                onUseBuiltInPlayer = { ms ->
                    lastPositionMs.value = ms.takeIf { it > 0L } ?: lastPositionMs.value
                    vlcStartMs.value = null
                },
                onExternalPlayer = {
                    val launched = context.openInExternalPlayer(streamUrl, displayTitle)
                    viewModel.recordExternalPlayer(
                        autoAsked = false,
                        launched = launched,
                        reason = null,
                        player = "external",
                    )
                    launched
                },
                onPlayerChosen = onPlayerChosen,
                nextEpisode = remember(state.content, state.episode) {
                    // Remembered per content and episode, so the next episode is not recomputed on
                    // every recomposition.
                    nextEpisodeAfter(
                        state.content.seasons,
                        state.episode?.seasonNumber,
                        state.episode?.episodeNumber,
                    )
                },
                onPlayEpisode = viewModel::playEpisode,
                onChangeSource = changeSource,
                onBack = onBack,
                onVlcBufferingChanged = { vlcBufferingState.value = it },
            )
        } else {
            // Shown whenever vlcStartMs is null or the stream has no URL. Setting vlcStartMs from
            // onUseVlcEngine recomposes into the VLC branch. The option to remember a player is
            // offered only on devices where VLC can run.
            PlaybackContent(
                content = state.content,
                episode = episode,
                stream = stream,
                resumePositionMs = lastPositionMs.value,
                phase = playbackPhaseState.value,
                audioTracks = audioTracksState.value,
                subtitleTracks = subtitleTracksState.value,
                addonSubtitles = addonSubtitles,
                qualities = qualityOptionsState.value,
                preferences = preferencesState.value,
                onPhaseChanged = viewModel::onPlaybackPhaseChanged,
                onTracksChanged = TracksChangedCallback(viewModel),
                onAutoplayNextEpisodeChanged = AutoplayNextEpisodeCallback(viewModel),
                onSkipIntroChanged = SkipIntroEnabledCallback(viewModel),
                onReportProgress = ReportProgressCallback(viewModel),
                tracker = healthTracker,
                onPlaceholderVideo = PlaceholderVideoCallback(viewModel),
                onExternalPlayerChosen = RecordExternalPlayerCallback(viewModel),
                onBack = onBack,
                onReloadSource = changeSource,
                onNextEpisode = PlayEpisodeCallback(viewModel),
                onUseVlcEngine = { ms -> vlcStartMs.value = ms },
                rememberChoice = vlcCapable,
                onRememberPlayer = onPlayerChosen,
            )
        }
    }
}
