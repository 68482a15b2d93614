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
     * Runs on GlobalScope with Dispatchers.IO, so onRecords is called off the main thread and
     * outlives any caller.
     */
    fun getContactsFromApi() {
        GlobalScope.launch(Dispatchers.IO) {
            val lines: List<Contact> = mApiHelper.getContacts()
            listener.onRecords(lines)
        }
    }

    /**
     * Same pattern as contacts; onAgents also arrives on an IO thread.
     */
    fun getUsersFromApi() {
        GlobalScope.launch(Dispatchers.IO) {
            val lines: List<User> = mApiHelper.getUsers()
            listener.onAgents(lines)
        }
    }
}
