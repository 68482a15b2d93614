/*
 * Backs a list view with one row per SIP call, drawn from a snapshot the adapter keeps.
 * updateCalls replaces that snapshot on the main thread and asks the view to redraw. The view then
 * calls getCount and getView, and getView binds the call at each position to a recycled or newly
 * inflated row. Each row shows the remote party's name, a card color and icon chosen from the
 * call's invite state and its hold and mute flags, and a marker for selected calls.
 */
package app.calls

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.pjsip.pjsua2.pjsip_inv_state
import se.comcenter.unified.R
import app.sip.call.CallRemoteInfo
import app.sip.call.SipCall

class CallsAdapter(private val context: Context) : BaseAdapter() {
    private val logTag = "PjsipAndroid ${CallsAdapter::class.java.simpleName}"
    /**
     * Changed only inside updateCalls, so later changes to the caller's list do not show until the
     * next update.
     */
    private val calls = ArrayList<SipCall>()
    private val inflater  = context.getSystemService( Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    override fun getItem(position: Int): SipCall = calls[position]

    /**
     * Copies the entries of list on the main thread, where list views must be changed; this
     * returns before the copy is made, so the rows change a moment later.
     */
    fun updateCalls(list: List<SipCall>) {
        GlobalScope.launch(Dispatchers.Main) {
            calls.clear()
            calls.addAll(list)
            notifyDataSetChanged()
        }
    }

    override fun getCount(): Int = calls.size

    /**
     * Row ids are positions, so an id does not stay with a call when the list is replaced.
     */
    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view: View

        val holder: CallItemViewHolder

        // Inflation and the view lookups happen once per row; recycled rows reuse the holder
        // stored in their tag.
        if (convertView == null) {
            view = inflater.inflate(R.layout.call_list_item, parent, false)
            holder = CallItemViewHolder()
            holder.title      = view.findViewById(R.id.callItemTitle)
            holder.cardView   = view.findViewById(R.id.call_list_item_cardView)
            holder.icon       = view.findViewById(R.id.call_list_item_icon)
            holder.selected   = view.findViewById(R.id.call_list_item_selected)

            view.tag = holder
        } else {
            view = convertView
            holder = view.tag as CallItemViewHolder
        }

        val sipCall = getItem(position)

        Log.i(logTag, "getView SIPCALL: \n ID: ${sipCall.id} \n STATE: ${sipCall.callState}")

        val rUserPart = if (sipCall.remoteInfo == null) (CallRemoteInfo.Companion).unknown else sipCall.remoteInfo?.userPart ?: (CallRemoteInfo.Companion).unknown

        val rDisplayName = if (sipCall.remoteInfo == null) (CallRemoteInfo.Companion).unknown else sipCall.remoteInfo?.displayName ?: (CallRemoteInfo.Companion).unknown

        // The display name wins unless it is empty or equals the user part ignoring case: display
        // name "Alice" with user part "alice" shows "alice". With no remote info, both names are
        // CallRemoteInfo.unknown, and that value is shown.
        holder.title.text = if (rDisplayName.isEmpty() || rDisplayName.equals(rUserPart, true))
            rUserPart else rDisplayName

        // Every branch sets both the card color and the icon, so a recycled row never keeps the
        // look of the call it showed before.
        when (sipCall.callState) {
            pjsip_inv_state.PJSIP_INV_STATE_INCOMING -> {
                holder.cardView.setCardBackgroundColor(ContextCompat.getColor(context, R.color.call_early))
                holder.icon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_call_received_white_24dp))
            }
            pjsip_inv_state.PJSIP_INV_STATE_CALLING -> {
                holder.cardView.setCardBackgroundColor(ContextCompat.getColor(context, R.color.call_early))
                holder.icon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_call_made_white_24dp))
            }
            pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED -> {
                var color = R.color.call_paused
                // The first true flag wins, checked in this order; color keeps its call_paused
                // value only in the isHold branch.
                when {
                    sipCall.isRemoteHold -> { color = R.color.call_active
                        holder.icon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_mic_none_white_24dp))
                    }
                    sipCall.isSpeakerMuted -> { color = R.color.call_transfer
                        holder.icon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_phone_forwarded_white_24dp))
                    }
                    sipCall.isHold -> {
                        holder.icon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_pause_white_24dp))
                    }
                    else -> {
                        color = R.color.call_active
                        holder.icon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_local_phone_white_24dp))

                    }
                }
                holder.cardView.setCardBackgroundColor(ContextCompat.getColor(context, color))
            }
            else -> { holder.cardView.setCardBackgroundColor(ContextCompat.getColor(context, R.color.call_paused))
                holder.icon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_local_phone_white_24dp))
            }
        }

        // The selection marker follows isSelected, not any selection state kept by this adapter.
        holder.selected.visibility = if (sipCall.isSelected) View.VISIBLE else View.GONE

        return view
    }

    /**
     * Caches one row's child views so getView skips findViewById on recycled rows; the lateinit
     * fields are set right after inflation.
     */
    private class CallItemViewHolder {
        lateinit var title: TextView
        lateinit var cardView: CardView
        lateinit var icon: ImageView
        lateinit var selected: ImageView
    }
}
