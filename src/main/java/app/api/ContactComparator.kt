/*
 * Orders contacts by name with compareValues, so letter case counts.
 */
package app.api

import app.model.Contact

class ContactComparator : Comparator<Contact> {
    override fun compare(left: Contact, right: Contact): Int {
        return compareValues(left.name, right.name)
    }
}
