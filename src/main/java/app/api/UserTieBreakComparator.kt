/*
 * Defers to the wrapped comparator and, only when it returns 0, orders by username ignoring case,
 * e.g. two users with the same display name fall back to their usernames.
 */
package app.api

import app.model.User
import java.util.Locale

class UserTieBreakComparator(private val comparator: Comparator<User>) : Comparator<User> {
    override fun compare(left: User, right: User): Int {
        var diff = comparator.compare(left, right)
        if (diff == 0) {
            diff += compareValues(left.username.lowercase(Locale.ROOT), right.username.lowercase(Locale.ROOT))
        }
        return diff
    }
}
