/*
 * Orders queues by name lowercased in the root locale, so "abc" and "ABC" tie.
 */
package app.api

import app.model.Queue
import java.util.Locale

class QueueComparator : Comparator<Queue> {
    override fun compare(left: Queue, right: Queue): Int {
        return compareValues(left.name.lowercase(Locale.ROOT), right.name.lowercase(Locale.ROOT))
    }
}
