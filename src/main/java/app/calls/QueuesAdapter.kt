/*
 * Backs the list of queues a call can be transferred to, one row per queue showing its name, its
 * number and its available over total members. updateQueues refills the adapter's list on the main
 * thread and redraws. Each row's direct button passes that queue's number to the ApiEventSink's
 * transferCallDirect, and the button's card shows only on rows whose queue is selected.
 */
package app.calls

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import app.api.ApiEventSink
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import app.model.Queue
import se.comcenter.unified.R

class QueuesAdapter(private val context: Context, private val queues: MutableList<Queue>, private val listener: ApiEventSink) : BaseAdapter() {

    private val inflater  = context.getSystemService( Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    override fun getItem(position: Int): Queue = queues[position]

    /**
     * Clears and then refills the list held by the adapter, so list must be a different object
     * from it; the fragment passes its own list or a copy.
     */
    fun updateQueues(list: MutableList<Queue>) {
        GlobalScope.launch(Dispatchers.Main) {
            queues.clear()
            queues.addAll(list)
            notifyDataSetChanged()
        }
    }

    override fun getCount(): Int = queues.size

    override fun getItemId(position: Int): Long = position.toLong()

    private fun onDirectButtonClick(queue: Queue, view: View) {
        listener.transferCallDirect(queue.number)
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view: View
        val holder: DirectCallViews

        if (convertView == null) {
            view = inflater.inflate(R.layout.queue_list_item, parent, false)
            holder = DirectCallViews()
            holder.title      = view.findViewById(R.id.queue_item_title)
            holder.directCardView = view.findViewById(R.id.queue_item_direct_cardView)
            holder.number     = view.findViewById(R.id.queue_item_number)
            holder.directButton = view.findViewById(R.id.queue_item_direct_button)
            holder.membersAvailable = view.findViewById(R.id.queue_item_members_available)

            view.tag = holder
        } else {
            view = convertView
            holder = view.tag as DirectCallViews
        }

        val queue = getItem(position)
        // An empty name shows "?"; the number is wrapped in parentheses, so 42 shows as "(42)".
        holder.title.text = if (queue.name.isNotEmpty()) queue.name else "?"
        holder.number.text = "(${queue.number})"
        holder.membersAvailable.text = "${queue.availableMembers} / ${queue.totalMembers}"
        holder.directCardView.visibility = if (queue.selected) View.VISIBLE else View.GONE
        // The listener is set again on each bind, so a recycled row transfers to the queue it now
        // shows.
        holder.directButton.setOnClickListener { onDirectButtonClick(queue, it) }
        return view
    }
}
