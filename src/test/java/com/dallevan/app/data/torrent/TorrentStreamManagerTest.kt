/*
 * Drives the torrent stream manager against a local seeder. A magnet link must move through the
 * startup states to Playing and serve the seeded bytes over a local URL that answers Range
 * requests. A .torrent that no peer serves must show the no-peers stall note and end in a TIMEOUT
 * failure. Purging must delete leftover per-torrent storage. statesUntilDone collects a playback's
 * state flow up to and including the first Playing or Failed state, and every test closes the
 * playback in a finally block.
 */
package com.dallevan.app.data.torrent

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.dallevan.app.data.model.Stream
import com.dallevan.app.data.torrent.platform.TorrentPlayback
import com.dallevan.stubs.torrent.TorrentSeeder
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlin.random.Random
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.flow.transformWhile
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TorrentStreamManagerTest {
    private val context: Application = ApplicationProvider.getApplicationContext()
    /**
     * The fixed seed 7 gives the same 300,000 bytes on every run. That is larger than the
     * 65,536-byte start buffer used below, so playback can begin before the whole file is present.
     */
    private val bytes = Random(7).nextBytes(300_000)

    @Test
    fun magnetStreamPlaysSeededFileWithRanges() {
        TorrentSeeder(bytes).use { seeder ->
            val manager = TorrentStreamManager(context, TorrentStreamConfig(startBufferBytes = 64 * 1024L))
            val playback = manager.open(Stream(id = "t1", url = seeder.magnetUri), null, null)
            try {
                val states = playback.statesUntilDone()
                // distinct() collapses repeated states, such as several Buffering updates, so only
                // the order in which the state kinds first appear is compared.
                assertEquals(
                    listOf("Starting", "FetchingMetadata", "Buffering", "Playing"),
                    states.map { it::class.simpleName }.distinct(),
                )
                val url = (states.last() as TorrentStreamState.Playing).url
                assertTrue(isLocalTorrentUrl(url))
                // Each triple holds a header, a start offset and an exclusive end offset.
                // "bytes=1000-1999" expects bytes 1000 to 1999, which is copyOfRange(1000, 2000)
                // and "bytes 1000-1999/300000". The suffix form "bytes=-500" expects the last 500
                // bytes, 299,500 to 299,999.
                for ((range, from, to) in listOf(Triple("bytes=1000-1999", 1000, 2000), Triple("bytes=-500", 299_500, 300_000))) {
                    val conn = URL(url).openConnection() as HttpURLConnection
                    conn.setRequestProperty("Range", range)
                    assertEquals(206, conn.responseCode)
                    assertEquals("bytes $from-${to - 1}/300000", conn.getHeaderField("Content-Range"))
                    assertArrayEquals(bytes.copyOfRange(from, to), conn.inputStream.use { it.readBytes() })
                }
            } finally {
                // This releases the playback even when an assertion above throws.
                playback.close()
            }
        }
    }

    @Test
    fun torrentWithoutPeersShowsStallNoteThenFails() {
        // With seed = false and use closing the seeder right after torrentBytes is read, only the
        // metadata survives, and no peer has the data.
        val torrent = TorrentSeeder(bytes, seed = false).use { it.torrentBytes }
        val file = File(context.cacheDir, "nobody.torrent").apply { writeBytes(torrent) }
        // The 5-second start timeout is well inside statesUntilDone's 60-second limit, so Failed
        // is emitted before the collection times out.
        val manager = TorrentStreamManager(context, TorrentStreamConfig(startTimeoutMs = 5_000L))
        val playback = manager.open(Stream(id = "t2", url = file.toURI().toString()), null, null)
        try {
            val states = playback.statesUntilDone()
            assertTrue(states.any {
                it is TorrentStreamState.Buffering &&
                    describeTorrentStall(it.stats) == "No peers are sharing this torrent right now."
            })
            assertEquals(TorrentErrorKind.TIMEOUT, (states.last() as TorrentStreamState.Failed).error.kind)
        } finally {
            playback.close()
        }
    }

    @Test
    fun purgeStaleStorageRemovesClosedTorrents() {
        // This is a storage directory with a file in it that no open playback owns, which is the
        // case purgeStaleStorage must clear.
        val old = File(context.cacheDir, "torrents/0123456789abcdef0123456789abcdef01234567").apply {
            mkdirs()
            File(this, "old.mkv").writeBytes(ByteArray(1024))
        }
        TorrentStreamManager(context).purgeStaleStorage()
        assertFalse(old.exists())
    }

    /**
     * transformWhile emits each state before testing it, so the terminal Playing or Failed state
     * is kept as the last element. runBlocking bridges the suspending collection into the
     * non-suspending tests.
     */
    private fun TorrentPlayback.statesUntilDone(): List<TorrentStreamState> = runBlocking {
        withTimeout(60_000) {
            state.transformWhile {
                emit(it)
                it !is TorrentStreamState.Playing && it !is TorrentStreamState.Failed
            }.toList()
        }
    }
}
