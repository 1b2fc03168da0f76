package com.dallevan.app.ui.browse

import android.app.Application
import com.dallevan.app.data.model.ContentType

/**
 * TV Shows browse, built on [TypeBrowseViewModel].
 */
class TvShowsViewModel(application: Application) :
    TypeBrowseViewModel(application, ContentType.TV_SHOW)
