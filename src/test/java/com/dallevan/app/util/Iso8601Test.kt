/*
 * Checks that Iso8601 parses an instant with an offset to epoch millis, formats it back in UTC and
 * gives null on text it cannot read.
 */
package com.dallevan.app.util

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class Iso8601Test {

    @Test
    fun instantWithOffsetComesBackAsTheSameInstantInUtc() {
        val millis = Iso8601.parseToEpochMillis("2024-03-01T14:30:00.250+02:00")

        assertEquals(1709296200250L, millis)
        // The +02:00 offset moves 14:30 back to 12:30 Z, and the milliseconds are kept.
        assertEquals("2024-03-01T12:30:00.250Z", Iso8601.format(millis!!))
        assertEquals(millis, Iso8601.parseToEpochMillis(Iso8601.format(millis)))
    }

    @Test
    fun unreadableInstantGivesNull() {
        assertNull(Iso8601.parseToEpochMillis("yesterday"))
    }
}
