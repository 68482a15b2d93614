package app.api

import app.model.Contact
import app.model.User
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class ContactApiManager (
    private val listener: ApiEventSink,
    private val mApiHelper: ApiHelper,
) {

    private val TAG: String = ContactApiManager::class.java.simpleName

    /**
     * Runs on GlobalScope with Dispatchers.IO, so onContactsLoaded is called off the main thread and
     * outlives any caller.
     */
    fun loadContacts() {
        GlobalScope.launch(Dispatchers.IO) {
            val contacts: List<Contact> = mApiHelper.getContacts()
            listener.onContactsLoaded(contacts)
        }
    }

    /**
     * Same pattern as contacts; onUsersLoaded also arrives on an IO thread.
     */
    fun loadUsers() {
        GlobalScope.launch(Dispatchers.IO) {
            val users: List<User> = mApiHelper.getUsers()
            listener.onUsersLoaded(users)
        }
    }
}
