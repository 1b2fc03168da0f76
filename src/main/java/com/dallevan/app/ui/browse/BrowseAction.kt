package com.dallevan.app.ui.browse

/** What a browse screen asks its host for: the route to open. */
typealias BrowseAction = String
