package com.dallevan.app.ui.player

import android.content.Context
import android.content.Intent
import android.net.Uri

private fun videoIntent(url: String, title: String? = null): Intent =
    Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), "video/*").apply {
        if (title != null) putExtra("title", title)
    }

/** True when an installed app other than this one can open [url] as a video. */
internal fun hasExternalPlayer(context: Context, url: String): Boolean =
    context.packageManager.queryIntentActivities(videoIntent(url), 0)
        .any { it.activityInfo.packageName != context.packageName }

/** Opens [url] in another video player app with [title]; false when none could be launched. */
internal fun Context.openInExternalPlayer(url: String, title: String): Boolean =
    hasExternalPlayer(this, url) && runCatching {
        startActivity(videoIntent(url, title).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }.isSuccess
