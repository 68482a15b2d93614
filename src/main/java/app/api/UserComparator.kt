/*
 * Orders users by display name lowercased in the root locale, so letter case is ignored.
 */
package app.api

import app.model.User
import java.util.Locale

class UserComparator : Comparator<User> {
    override fun compare(left: User, right: User): Int {
        return compareValues(left.displayName.lowercase(Locale.ROOT), right.displayName.lowercase(Locale.ROOT))
    }
}
