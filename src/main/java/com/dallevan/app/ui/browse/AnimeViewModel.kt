package com.dallevan.app.ui.browse

import android.app.Application
import com.dallevan.app.data.model.ContentType

/**
 * Anime browse over the providers' anime catalogs, built on [TypeBrowseViewModel].
 */
class AnimeViewModel(application: Application) :
    TypeBrowseViewModel(application, ContentType.TV_SHOW, anime = true)
