/*
 * Binds users to list rows that show a name, a colour for the call state, an avatar image or
 * initial, and, for the selected user, buttons that send a transfer or wait request to the
 * ApiEventSink. getView reuses row views through a holder stored in the view tag and sets every
 * field again on each call. Avatars are read from files in the app data directory and decoded at
 * reduced size in two passes. updateUsers replaces the adapter's own list on the main thread and
 * tells the ListView to redraw.
 */
package app.calls

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import androidx.core.content.ContextCompat
import app.api.ApiEventSink
import app.model.User
import io.flutter.util.PathUtils
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import se.comcenter.unified.R

class UsersAdapter(
    private val context: Context,
    private val users: MutableList<User>,
    private val listener: ApiEventSink
) : BaseAdapter() {

    private val tag: String = "PjsipAndroid ${UsersAdapter::class.java.simpleName}"
    private val inflater: LayoutInflater =
        context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    // Largest power-of-two sample size that keeps both dimensions at or above the requested size
    private fun calculateInSampleSize(
        options: BitmapFactory.Options, reqWidth: Int, reqHeight: Int
    ): Int {
        val height: Int = options.outHeight
        val width: Int = options.outWidth
        var inSampleSize = 1

        // An image no larger than the requested size in either dimension keeps a sample size of 1.
        if (height > reqHeight || width > reqWidth) {
            val halfHeight: Int = height / 2
            val halfWidth: Int = width / 2
            // For a 400x400 image and a 40x40 request, each half is 200. The results 200/1, 200/2
            // and 200/4 all stay at or above 40, so the size doubles to 8. Then 200/8 is 25, so
            // the loop stops at 8 and the decoded image is 50x50.
            while (halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth) {
                inSampleSize *= 2
            }
        }
        return inSampleSize
    }

    private fun decodeSampledBitmap(file: File, reqWidth: Int, reqHeight: Int): Bitmap {
        val options = BitmapFactory.Options().apply {
            // The first pass only reads the image dimensions into outWidth and outHeight and does
            // not allocate pixels.
            inJustDecodeBounds = true
        }
        BitmapFactory.decodeFile(file.absolutePath, options)
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight)
        // Must be reset, or the second decode would again read only the bounds.
        options.inJustDecodeBounds = false
        return BitmapFactory.decodeFile(file.absolutePath, options)
    }

    private fun loadAvatar(holder: UserItemViewHolder, avatarName: String, initial: String) {
        if (avatarName.isNotEmpty()) {
            val path = PathUtils.getDataDirectory(context)
            // The file name is built from the avatar name, so a row shows an image only when a
            // matching file exists in the data directory.
            val file = File(File(path).absolutePath, "unified-app-file-user-avatar-${avatarName}.png")

            if (file.exists()) {
                Log.i(tag, "loadAvatar FOUND")
                // The same dimension is used as both the required width and the required height.
                val size = context.resources.getDimension(R.dimen._30sdp).toInt()
                holder.avatar.setImageBitmap(decodeSampledBitmap(file, size, size))
                holder.avatar.visibility = View.VISIBLE
                holder.avatarTextView.visibility = View.GONE
            } else {
                holder.avatar.visibility = View.GONE
                holder.avatarTextView.visibility = View.VISIBLE
                holder.avatarTextView.text = initial
            }
        } else {
            holder.avatar.visibility = View.GONE
            holder.avatarTextView.visibility = View.VISIBLE
            holder.avatarTextView.text =initial
        }
    }

    override fun getItem(position: Int): User {
        return users[position]
    }

    override fun getItemId(position: Int): Long {
        // Row ids are positions, so an id changes whenever the list changes.
        return position.toLong()
    }

    override fun getCount(): Int {
        return users.size
    }

    private fun transferToWait(user: User) {
        listener.putCallOnWait(user.id)
    }

    private fun transferAttended(user: User) {
        listener.transferCallAttended(user.number)
    }

    private fun transferDirect(user: User) {
        listener.transferCallDirect(user.number)
    }

    @SuppressLint("SetTextI18n")
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var finalView: View
        val holder: UserItemViewHolder

        // A new row looks up its child views once and stores them in a holder kept in the view
        // tag.
        if (convertView == null) {
            finalView = inflater.inflate(R.layout.user_list_item, parent, false)
            holder = UserItemViewHolder().also {
                it.title = finalView.findViewById(R.id.user_item_name_text_view)
                it.avatar = finalView.findViewById(R.id.user_item_avatar)
                it.directButton = finalView.findViewById(R.id.user_item_direct_button)
                it.attendedButton = finalView.findViewById(R.id.user_item_attended_button)
                it.buttonsLayout = finalView.findViewById(R.id.user_item_buttons_layout)
                it.waitButton = finalView.findViewById(R.id.user_item_wait_button)
                it.waitCardView = finalView.findViewById(R.id.user_item_wait_card_view)
                it.avatarTextView = finalView.findViewById(R.id.user_item_text_avatar)
            }
            finalView.tag = holder
        } else {
            finalView = convertView
            // A recycled row already carries the holder made when it was first inflated.
            holder = convertView.tag as UserItemViewHolder
        }

        val user = getItem(position)

        holder.title.text = "${user.name} ${user.lastName}"
        // Only the selected user's row shows the transfer buttons.
        holder.buttonsLayout.visibility = if (user.isSelected) View.VISIBLE else View.GONE

        var textColor = Color.WHITE

        // Early and active call states colour the name and show the wait card. Any other state
        // keeps white text and hides the card.
        when (user.state) {
            User.STATE_EARLY_1, User.STATE_EARLY_2 -> {
                textColor = ContextCompat.getColor(context, R.color.call_early)
                holder.waitCardView.visibility = View.VISIBLE
            }
            User.STATE_ACTIVE_1,
            User.STATE_ACTIVE_2,
            User.STATE_ACTIVE_3,
            User.STATE_ACTIVE_4 -> {
                textColor = ContextCompat.getColor(context, R.color.call_active)
                holder.waitCardView.visibility = View.VISIBLE
            }
            else -> {
                holder.waitCardView.visibility = View.GONE
            }
        }

        holder.title.setTextColor(textColor)

        // Listeners are set again on every bind so that a recycled row acts on the user now at
        // this position. Direct and attended transfers send the user's number, while the wait
        // action sends the user's id.
        holder.directButton.setOnClickListener { transferDirect(user) }
        holder.attendedButton.setOnClickListener { transferAttended(user) }
        holder.waitButton.setOnClickListener { transferToWait(user) }

        val avatarName = user.avatar
        // An empty name gives an empty initial.
        val initial = user.name.take(1)
        loadAvatar(holder, avatarName, initial)
        return finalView
    }

    fun updateUsers(list: MutableList<User>) {
        // Runs later on the main thread, so the list and notifyDataSetChanged change together on
        // the thread where the ListView reads them. The list passed in must not be this adapter's
        // own users list, because clear runs before addAll.
        GlobalScope.launch(Dispatchers.Main) {
            users.clear()
            users.addAll(list)
            notifyDataSetChanged()
        }
    }
}
