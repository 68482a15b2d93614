/*
 * Holds the eight views of one user row: avatar image and its text, title, a buttons row with
 * direct and attended buttons, and a wait card with its own button. Views are put in through the
 * setters and read through the getters, and nothing else is stored. A getter throws if its view
 * was never set, and a setter refuses null.
 */
package app.calls;

import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import kotlin.jvm.internal.Intrinsics;

final class UserItemViewHolder
{
    /**
     * Public and null until assigned, like every field here.
     */
    public Button attendedButton;
    public ImageView avatar;
    public TextView avatarTextView;
    public LinearLayout buttonsLayout;
    public Button directButton;
    public TextView title;
    public Button waitButton;
    public CardView waitCardView;
    
    public UserItemViewHolder() {
    }
    
    /**
     * Copies the field into a local before checking it, so the value returned is the one that was
     * checked. A never-set field throws UninitializedPropertyAccessException instead of returning
     * null, and every getter below works the same way.
     */
    public final Button getAttendedButton() {
        final Button attendedButton = this.attendedButton;
        if (attendedButton != null) {
            return attendedButton;
        }
        Intrinsics.throwUninitializedPropertyAccessException("attendedButton");
        return null;
    }
    
    public final ImageView getAvatar() {
        final ImageView avatar = this.avatar;
        if (avatar != null) {
            return avatar;
        }
        Intrinsics.throwUninitializedPropertyAccessException("avatar");
        return null;
    }
    
    public final TextView getAvatarTextView() {
        final TextView avatarTextView = this.avatarTextView;
        if (avatarTextView != null) {
            return avatarTextView;
        }
        Intrinsics.throwUninitializedPropertyAccessException("avatarTextView");
        return null;
    }
    
    public final LinearLayout getButtonsLayout() {
        final LinearLayout buttonsLayout = this.buttonsLayout;
        if (buttonsLayout != null) {
            return buttonsLayout;
        }
        Intrinsics.throwUninitializedPropertyAccessException("buttonsLayout");
        return null;
    }
    
    public final Button getDirectButton() {
        final Button directButton = this.directButton;
        if (directButton != null) {
            return directButton;
        }
        Intrinsics.throwUninitializedPropertyAccessException("directButton");
        return null;
    }
    
    public final TextView getTitle() {
        final TextView title = this.title;
        if (title != null) {
            return title;
        }
        Intrinsics.throwUninitializedPropertyAccessException("title");
        return null;
    }
    
    public final Button getWaitButton() {
        final Button waitButton = this.waitButton;
        if (waitButton != null) {
            return waitButton;
        }
        Intrinsics.throwUninitializedPropertyAccessException("waitButton");
        return null;
    }
    
    public final CardView getWaitCardView() {
        final CardView waitCardView = this.waitCardView;
        if (waitCardView != null) {
            return waitCardView;
        }
        Intrinsics.throwUninitializedPropertyAccessException("waitCardView");
        return null;
    }
    
    /**
     * Rejects null with an exception, so once set through a setter a field cannot be cleared
     * through one. The same holds for every setter below.
     */
    public final void setAttendedButton(final Button attendedButton) {
        Intrinsics.checkNotNullParameter(attendedButton, "<set-?>");
        this.attendedButton = attendedButton;
    }
    
    public final void setAvatar(final ImageView avatar) {
        Intrinsics.checkNotNullParameter(avatar, "<set-?>");
        this.avatar = avatar;
    }
    
    public final void setAvatarTextView(final TextView avatarTextView) {
        Intrinsics.checkNotNullParameter(avatarTextView, "<set-?>");
        this.avatarTextView = avatarTextView;
    }
    
    public final void setButtonsLayout(final LinearLayout buttonsLayout) {
        Intrinsics.checkNotNullParameter(buttonsLayout, "<set-?>");
        this.buttonsLayout = buttonsLayout;
    }
    
    public final void setDirectButton(final Button directButton) {
        Intrinsics.checkNotNullParameter(directButton, "<set-?>");
        this.directButton = directButton;
    }
    
    public final void setTitle(final TextView title) {
        Intrinsics.checkNotNullParameter(title, "<set-?>");
        this.title = title;
    }
    
    public final void setWaitButton(final Button waitButton) {
        Intrinsics.checkNotNullParameter(waitButton, "<set-?>");
        this.waitButton = waitButton;
    }
    
    public final void setWaitCardView(final CardView waitCardView) {
        Intrinsics.checkNotNullParameter(waitCardView, "<set-?>");
        this.waitCardView = waitCardView;
    }
}
