/*
 * Shows a list of transfer targets and keeps at most one of them selected, which the adapter shows
 * as a row with transfer buttons. The fragment holds its own users list and selectedUserId. The
 * adapter gets a copy of the list in onCreate, so clearing the adapter's list never empties the
 * fragment's. Taps and outside refreshes both run on the main thread, set isSelected on the User
 * objects both lists share, and then push the list to the adapter.
 */
package app.calls

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import app.api.ApiEventSink
import app.model.User
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import se.comcenter.unified.R

class TransferUsersFragment(private var users: MutableList<User>, private val listener: ApiEventSink) :
    Fragment() {
    private var adapter: UsersAdapter? = null
    private val tag = TransferUsersFragment::class.java.simpleName
    /**
     * Id of the selected user; an empty string means nothing is selected.
     */
    private var selectedUserId: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The adapter gets its own copy of the list, while the User objects inside are the same
        // ones the fragment marks as selected.
        adapter = UsersAdapter(requireContext(), users.toMutableList(), listener)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view: View?
        view = inflater.inflate(R.layout.transfer_users_fragment, container, false)
        view.findViewById<ListView>(R.id.transfer_user_list_view).adapter = adapter
        view.findViewById<ListView>(R.id.transfer_user_list_view)
            .onItemClickListener =
            AdapterView.OnItemClickListener { parent, view, position, id ->
                viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main)
                {
                    // Ignores taps at positions past the end of the fragment's list, which can
                    // differ from the rows shown until a queued adapter refresh runs.
                    if (position <= (users.size - 1)) {
                        val user: User = users[position]

                        // Tapping the selected user again clears the selection
                        if (selectedUserId == user.id) {
                            user.isSelected = false
                            selectedUserId = ""
                            adapter?.updateUsers(users)
                            return@launch
                        }

                        // Clears the previous user's flag first so that only one row shows its
                        // buttons.
                        if (selectedUserId.isNotEmpty()) {
                            users.firstOrNull { it.id.equals(selectedUserId) }?.isSelected = false
                            selectedUserId = ""
                        }

                        user.isSelected = !user.isSelected
                        selectedUserId = user.id

                       adapter?.updateUsers(users)
                    }
                }
            }
        return view
    }

    fun updateUsers(list: MutableList<User>) {
        // On the main thread, as the click handler, so a refresh never interleaves with a tap.
        GlobalScope.launch(Dispatchers.Main) {
            // Keeps the caller's list itself rather than a copy, and later taps change and read
            // that list. If no user in it matches selectedUserId, the id stays set but no row is
            // marked.
            users = list
            // Keep the current selection on the refreshed list
            if (selectedUserId.isNotEmpty()) {
                users.firstOrNull { it.id.equals(selectedUserId) }?.isSelected = true
            }
            adapter?.updateUsers(users.toMutableList())
        }
    }
}
