/*
 * Shows the transfer queues in a list and tracks the chosen one in selectedId and in the queues'
 * selected flags. A tap clears the old selection before marking a new one. Taps and refreshes both
 * run on the main thread, change the fragment's own list and then hand it to the QueuesAdapter,
 * which copies it into its own list and redraws.
 */
package app.calls

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView
import androidx.fragment.app.Fragment
import app.api.ApiEventSink
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import app.model.Queue
import se.comcenter.unified.R

class TransferQueuesFragment(private var queues: MutableList<Queue>, private val listener: ApiEventSink) : Fragment() {

    private var adapter: QueuesAdapter? = null
    private val logTag = TransferQueuesFragment::class.java.simpleName

    private var selectedId = ""

    override fun onCreate(savedState: Bundle?) {
        super.onCreate(savedState)
        // The adapter gets a copy, because its updateQueues clears its own list before refilling
        // it from the one passed in.
        adapter = QueuesAdapter(requireContext(), queues.toMutableList(), listener)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedState: Bundle?): View? {

        val view = inflater.inflate(R.layout.transfer_queues_fragment, container, false)
        val list: ListView = view.findViewById(R.id.transfer_queues_list_view)

        list.adapter = adapter

        list.setOnItemClickListener { parent, view, position, id -> onQueueItemClick(parent, view, position, id) }

        return view

    }

    // Tapping the selected queue clears the selection; tapping another one makes it the only selected queue.
    private fun onQueueItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        GlobalScope.launch(Dispatchers.Main) {
            // The position is checked again because a refresh may have shortened the list before
            // this coroutine runs.
            if (position <= queues.size - 1) {
                queues[position].apply {
                    // this.id is the queue's id, not the Long row id parameter. Example: with "a"
                    // selected, tapping "b" clears a's flag, flips b's flag and sets selectedId to
                    // "b".
                    if (selectedId == this.id) {
                        selected = false
                        selectedId = ""
                        adapter?.updateQueues(queues)
                        return@launch
                    }

                    if (selectedId.isNotEmpty()) {
                        queues.find { it.id == selectedId }?.selected = false
                        selectedId = ""
                    }

                    selected = !selected

                    selectedId = this.id

                    adapter?.updateQueues(queues)
                }
            }
        }
    }

    fun updateQueues(list: MutableList<Queue>) {
        // On the main thread, as the click handler, so a refresh never interleaves with a tap.
        GlobalScope.launch(Dispatchers.Main) {
            queues = list
            // Carries the selection over to the new list by id; if no queue has that id,
            // selectedId stays set and no row shows as selected.
            if (selectedId.isNotEmpty()) queues.find { it.id == selectedId }?.selected = true
            adapter?.updateQueues(queues.toMutableList())
        }
    }
}
