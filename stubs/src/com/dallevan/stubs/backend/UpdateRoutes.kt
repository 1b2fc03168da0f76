// Backend stand-in (not part of the app): the latest app version, which the app's update prompt
// compares with the installed one. A test sets it through BackendStub.latestAppVersion.
package com.dallevan.stubs.backend

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal fun BackendStub.updateRoutes() {
    route("GET", "/app/version", auth = false) { ok(buildJsonObject { put("version", latestAppVersion) }) }
}
