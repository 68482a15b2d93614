/*
 * Holds the five views of a direct-call card (a card, a title, a member-availability text, a
 * number text and a button) so they can be looked up once and reused. Each getter returns its view
 * or throws UninitializedPropertyAccessException if it was never set, and each setter refuses
 * null.
 */
package app.calls;

import android.widget.Button;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import kotlin.jvm.internal.Intrinsics;

final class DirectCallViews
{
    /**
     * Public and null until assigned. Reading through the getters rather than the fields gives a
     * named exception at once instead of a NullPointerException later.
     */
    public CardView directCardView;
    public TextView title;
    public TextView membersAvailable;
    public TextView number;
    public Button directButton;
    
    public DirectCallViews() {
    }
    
    /**
     * Reads the field once into a local, so the null check and the return see the same value.
     * Every getter below follows the same pattern.
     */
    public final Button getDirectButton() {
        final Button directButton = this.directButton;
        if (directButton != null) {
            return directButton;
        }
        Intrinsics.throwUninitializedPropertyAccessException("directButton");
        return null;
    }
    
    public final CardView getDirectCardView() {
        final CardView directCardView = this.directCardView;
        if (directCardView != null) {
            return directCardView;
        }
        Intrinsics.throwUninitializedPropertyAccessException("directCardView");
        return null;
    }
    
    public final TextView getMembersAvailable() {
        final TextView membersAvailable = this.membersAvailable;
        if (membersAvailable != null) {
            return membersAvailable;
        }
        Intrinsics.throwUninitializedPropertyAccessException("membersAvailable");
        return null;
    }
    
    public final TextView getNumber() {
        final TextView textView = this.number;
        if (textView != null) {
            return textView;
        }
        Intrinsics.throwUninitializedPropertyAccessException("number");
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
    
    /**
     * The check throws on null, so a setter can never clear a view. The public fields can still be
     * assigned directly.
     */
    public final void setDirectButton(final Button directButton) {
        Intrinsics.checkNotNullParameter(directButton, "<set-?>");
        this.directButton = directButton;
    }
    
    public final void setDirectCardView(final CardView directCardView) {
        Intrinsics.checkNotNullParameter(directCardView, "<set-?>");
        this.directCardView = directCardView;
    }
    
    public final void setMembersAvailable(final TextView membersAvailable) {
        Intrinsics.checkNotNullParameter(membersAvailable, "<set-?>");
        this.membersAvailable = membersAvailable;
    }
    
    public final void setNumber(final TextView number) {
        Intrinsics.checkNotNullParameter(number, "<set-?>");
        this.number = number;
    }
    
    public final void setTitle(final TextView title) {
        Intrinsics.checkNotNullParameter(title, "<set-?>");
        this.title = title;
    }
}
