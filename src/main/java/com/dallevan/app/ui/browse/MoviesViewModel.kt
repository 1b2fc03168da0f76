package com.dallevan.app.ui.browse

import android.app.Application
import com.dallevan.app.data.model.ContentType

/**
 * Movies browse, built on [TypeBrowseViewModel].
 */
class MoviesViewModel(application: Application) :
    TypeBrowseViewModel(application, ContentType.MOVIE)
