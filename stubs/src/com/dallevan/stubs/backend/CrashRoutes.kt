// Backend stand-in (not part of the app): crash-report intake; keeps the reports it is sent.
package com.dallevan.stubs.backend

import kotlinx.serialization.json.JsonObject

internal fun BackendStub.crashRoutes() {
    route("POST", "/crash-reports", auth = false) { call ->
        val report = runCatching { json.parseToJsonElement(call.body) as JsonObject }.getOrNull()
        if (report == null || "stackTrace" !in report || "kind" !in report) throw HttpError(400, "INVALID_REPORT")
        crashReports += report
        Reply(201, null)
    }
}
