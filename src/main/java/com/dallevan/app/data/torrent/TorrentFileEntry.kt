package com.dallevan.app.data.torrent

/** One file of a torrent: its [index] in the file list, [path], [size] and [offset] in the torrent's data. */
data class TorrentFileEntry(
    val index: Int,
    val path: String,
    val size: Long,
    val offset: Long,
) {
    val name: String get() = path.substringAfterLast('/')
}

private val VIDEO_EXTENSIONS = setOf("mkv", "mp4", "m4v", "avi", "mov", "webm", "ts", "m2ts", "wmv", "mpg", "mpeg", "flv")

// S01E02, s1.e2, 1x02: group 1/3 season, group 2/4 episode.
private val EPISODE_PATTERN = Regex("""(?i)(?:s(\d{1,2})[ ._-]?e(\d{1,3})|\b(\d{1,2})x(\d{2,3})\b)""")

/**
 * Picks the file to play: the hinted index or name when it exists, else among the videos the one
 * for the hinted episode (a lone video stands for it), else the largest video.
 */
fun selectFile(files: List<TorrentFileEntry>, hint: FileHint): FileSelection {
    hint.fileIdx?.let { idx -> files.firstOrNull { it.index == idx }?.let { return FileSelection.Found(it) } }
    hint.filename?.let { n -> files.firstOrNull { it.name.equals(n, ignoreCase = true) }?.let { return FileSelection.Found(it) } }
    val videos = files.filter { it.name.substringAfterLast('.', "").lowercase() in VIDEO_EXTENSIONS }
    if (videos.isEmpty()) return FileSelection.NoVideo
    val episode = hint.episode ?: return FileSelection.Found(videos.maxBy { it.size })
    if (videos.size == 1) return FileSelection.Found(videos.single())
    val matches = videos.filter { file ->
        EPISODE_PATTERN.findAll(file.name).any { m ->
            val season = (m.groups[1] ?: m.groups[3])?.value?.toInt()
            val number = (m.groups[2] ?: m.groups[4])?.value?.toInt()
            number == episode && (hint.season == null || season == hint.season)
        }
    }
    return matches.maxByOrNull { it.size }?.let { FileSelection.Found(it) } ?: FileSelection.EpisodeNotFound
}
