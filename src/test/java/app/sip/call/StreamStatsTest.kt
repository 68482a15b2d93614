/*
 * Builds StreamStats from a hand-written parcel, writes it back out and reads it again, then
 * checks that its text form keeps every figure.
 */
package app.sip.call

import android.os.Parcel
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StreamStatsTest {
    /**
     * Moves back to the start so the parcel can be read after being written.
     */
    private fun Parcel.rewound() = apply { setDataPosition(0) }

    @Test
    fun parcelRoundTripKeepsTheFigures() {
        val jitter = Parcel.obtain().apply { intArrayOf(5, 7, 20, 6).forEach { writeInt(it) } }.rewound()
        val source = Parcel.obtain().apply {
            // Five ints in the order the expected text shows (packets, discard, loss, reorder,
            // duplicate), with the jitter object following as a nested parcelable.
            intArrayOf(100, 2, 3, 1, 0).forEach { writeInt(it) }
            writeParcelable(JitterStats.CREATOR.createFromParcel(jitter), 0)
        }.rewound()
        val stats = StreamStats.CREATOR.createFromParcel(source)
        val copy = StreamStats.CREATOR.createFromParcel(Parcel.obtain().also { stats.writeToParcel(it, 0) }.rewound())
        assertEquals("Pkts: 100\nDiscard: 2\nLoss: 3\nReorder: 1\nDuplicate: 0\nJitter: min 5 / mean 7 / max 20 / last 6\n", copy.toString())
    }
}
