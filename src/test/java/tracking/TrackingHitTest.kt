/*
 * Checks timestampSeconds: 1500 ms rounds up to "2", 1499 ms rounds down to "1", and a null
 * timestamp gives null.
 */
package tracking

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class TrackingHitTest {
    private fun hit(timestamp: Long?) =
        TrackingHit("acct", 0, Cookie("", 0, 0, "", "", ""), "page", "0", "0", "0", "0", "0", "0", "0", 0, 0, timestamp)

    @Test
    fun timestampSecondsRoundsHalvesUpAndIsNullWithoutATimestamp() {
        assertEquals("2", hit(1500).timestampSeconds)
        assertEquals("1", hit(1499).timestampSeconds)
        assertNull(hit(null).timestampSeconds)
    }
}
