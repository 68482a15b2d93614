/*
 * Lets the user type a transfer number and pass it to the ApiEventSink as a direct or an attended
 * transfer. onCreateView inflates the layout and stores the input text, the buttons row and the
 * two transfer buttons. The digit keys and backspace share one listener that routes through
 * handleDialClick to appendDigit or deleteDigit. Those two methods and the two transfer handlers
 * keep one rule between them: the row is visible and both buttons clickable when the text is not
 * empty, and invisible and unclickable when it is.
 */
package app.calls;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.api.ApiEventSink;

import kotlin.jvm.internal.Intrinsics;

import se.comcenter.unified.R;

/**
 * Dial pad for entering a transfer destination. The direct and attended buttons are visible and
 * clickable only while the input holds at least one digit. Each button hands the entered text to
 * the listener and then clears the input, which hides them again.
 */
public final class TransferDialPadFragment extends Fragment {
    /**
     * Final and set only by the constructor. Both transfer handlers call it with the entered text.
     */
    private final ApiEventSink listener;
    /**
     * Holds the number typed so far and is the only place the destination is kept. The transfer
     * handlers read it and then clear it.
     */
    private TextView inputView;
    private Button directButton;
    private Button attendedButton;
    /**
     * Parent of the two transfer buttons; its visibility follows whether the input is empty.
     */
    private LinearLayout buttonsLayout;
    /**
     * Shared by the ten digit keys and backspace. The transfer buttons get their own listeners in
     * onCreateView.
     */
    private final View.OnClickListener clickListener;

    /**
     * Constructor
     *
     * @param listener Event listener
     */
    public TransferDialPadFragment(ApiEventSink listener) {
        super();
        // A null listener is rejected here, before any view exists.
        Intrinsics.checkNotNullParameter(listener, "listener");
        this.listener = listener;
        this.clickListener = view -> handleDialClick(this, view);
    }

    /**
     * Append a phone number digit to entered phone number
     *
     * @param digit Phone number digit
     */
    private void appendDigit(int digit) {
        // Throws UninitializedPropertyAccessException when the input view has not been stored yet,
        // as does every null view check in this class.
        TextView textView = this.inputView;
        TextView textView2 = null;
        if (textView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mInputView");
            textView = null;
        }
        StringBuilder sb = new StringBuilder();
        TextView textView3 = this.inputView;
        if (textView3 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mInputView");
            textView3 = null;
        }
        // The int is appended in decimal, so pressing 3 with "12" shown gives "123".
        // handleDialClick only ever passes 0 to 9.
        textView.setText(sb.append(textView3.getText()).append(digit).toString());
        LinearLayout linearLayout = this.buttonsLayout;
        if (linearLayout == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mButtonsLayout");
            linearLayout = null;
        }
        // The row is revealed only when it is hidden, in practice on the first digit after an empty
        // input; later digits skip this block.
        if (linearLayout.getVisibility() != View.VISIBLE) {
            LinearLayout linearLayout2 = this.buttonsLayout;
            if (linearLayout2 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mButtonsLayout");
                linearLayout2 = null;
            }
            // Visibility and clickability are changed together here, as in deleteDigit and both
            // transfer handlers.
            linearLayout2.setVisibility(View.VISIBLE);
            Button button = this.directButton;
            if (button == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mDirectButton");
                button = null;
            }
            button.setClickable(true);
            Button button2 = this.attendedButton;
            if (button2 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mAttendedButton");
            } else {
                textView2 = button2;
            }
            textView2.setClickable(true);
        }
    }

    /**
     * Remove last entered phone number digit
     */
    private void deleteDigit() {
        // Removes one character from the end, then brings the row back in line with the new text.
        TextView textView = this.inputView;
        TextView textView2 = null;
        if (textView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mInputView");
            textView = null;
        }
        CharSequence textContent = textView.getText();
        Intrinsics.checkNotNullExpressionValue(textContent, "mInputView.text");
        // Skipped when the text is already empty, so backspace on an empty input does nothing and
        // subSequence is never asked for an end of -1.
        if (textContent.length() > 0) {
            TextView textView3 = this.inputView;
            if (textView3 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mInputView");
                textView3 = null;
            }
            TextView textView4 = this.inputView;
            if (textView4 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mInputView");
                textView4 = null;
            }
            CharSequence numberStr = textView4.getText();
            Intrinsics.checkNotNullExpressionValue(numberStr, "mInputView.text");
            TextView textView5 = this.inputView;
            if (textView5 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mInputView");
                textView5 = null;
            }
            int length = textView5.getText().length();
            // Keeps characters 0 to length-1: for example "123" with length 3 becomes "12".
            textView3.setText(numberStr.subSequence(0, length - 1).toString());
            TextView textView6 = this.inputView;
            if (textView6 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mInputView");
                textView6 = null;
            }
            CharSequence numberStr2 = textView6.getText();
            Intrinsics.checkNotNullExpressionValue(numberStr2, "mInputView.text");
            // Removing the last digit hides the row again. The row is INVISIBLE, so it keeps its
            // space in the layout. Both buttons are also made unclickable, so no empty
            // destination can be sent.
            if (numberStr2.length() == 0) {
                LinearLayout linearLayout = this.buttonsLayout;
                if (linearLayout == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("mButtonsLayout");
                    linearLayout = null;
                }
                linearLayout.setVisibility(View.INVISIBLE);
                Button button = this.directButton;
                if (button == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("mDirectButton");
                    button = null;
                }
                button.setClickable(false);
                Button button2 = this.attendedButton;
                if (button2 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("mAttendedButton");
                } else {
                    textView2 = button2;
                }
                textView2.setClickable(false);
                return;
            }
            // Reached when text remains, for example when "12" becomes "1". The row is shown and
            // both buttons are made clickable, whatever their state was before.
            LinearLayout linearLayout2 = this.buttonsLayout;
            if (linearLayout2 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mButtonsLayout");
                linearLayout2 = null;
            }
            linearLayout2.setVisibility(View.VISIBLE);
            Button button3 = this.directButton;
            if (button3 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mDirectButton");
                button3 = null;
            }
            button3.setClickable(true);
            Button button4 = this.attendedButton;
            if (button4 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mAttendedButton");
            } else {
                textView2 = button4;
            }
            textView2.setClickable(true);
        }
    }

    /**
     * OnClick handler for the digit and backspace buttons
     *
     * @param view Used to identify the button that was clicked
     */
    private static void handleDialClick(TransferDialPadFragment fragment, View view) {
        // There is no star or square case here, so only the digits 0 to 9 can reach the input. Any
        // other id falls to the default and returns with no change.
        Intrinsics.checkNotNullParameter(fragment, "this$0");
        int digit;
        switch (view.getId()) {
            case R.id.dial_button_0:
                digit = 0;
                break;
            case R.id.dial_button_1:
                digit = 1;
                break;
            case R.id.dial_button_2:
                digit = 2;
                break;
            case R.id.dial_button_3:
                digit = 3;
                break;
            case R.id.dial_button_4:
                digit = 4;
                break;
            case R.id.dial_button_5:
                digit = 5;
                break;
            case R.id.dial_button_6:
                digit = 6;
                break;
            case R.id.dial_button_7:
                digit = 7;
                break;
            case R.id.dial_button_8:
                digit = 8;
                break;
            case R.id.dial_button_9:
                digit = 9;
                break;
            // Returns straight after deleting, so backspace never reaches appendDigit below.
            case R.id.dial_button_backspace:
                fragment.deleteDigit();
                return;
            default:
                return;
        }
        fragment.appendDigit(digit);
    }

    /**
     * OnClickListener for direct call button
     *
     */
    private static void handleDirectClick(TransferDialPadFragment fragment, View view) {
        Intrinsics.checkNotNullParameter(fragment, "this$0");
        TextView textView = fragment.inputView;
        TextView textView2 = null;
        if (textView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mInputView");
            textView = null;
        }
        // Read before the input is cleared, so the listener receives the full number, for example
        // "123", not an empty string.
        String destination = textView.getText().toString();
        TextView textView3 = fragment.inputView;
        if (textView3 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mInputView");
        } else {
            textView2 = textView3;
        }
        textView2.setText("");
        // The cleared input hides the row again, so no empty destination can be sent.
        fragment.buttonsLayout.setVisibility(View.INVISIBLE);
        fragment.directButton.setClickable(false);
        fragment.attendedButton.setClickable(false);
        // The listener is called last, after the pad is reset, so if it throws the pad is still
        // left empty with the buttons hidden.
        fragment.listener.transferCallDirect(destination);
    }

    /**
     * OnClickListener for attended call button
     *
     */
    private static void handleAttendedClick(TransferDialPadFragment fragment, View view) {
        // Same steps as handleDirectClick except the final listener call; a change to the reset
        // steps belongs in both.
        Intrinsics.checkNotNullParameter(fragment, "this$0");
        TextView textView = fragment.inputView;
        TextView textView2 = null;
        if (textView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mInputView");
            textView = null;
        }
        String destination = textView.getText().toString();
        TextView textView3 = fragment.inputView;
        if (textView3 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mInputView");
        } else {
            textView2 = textView3;
        }
        textView2.setText("");
        fragment.buttonsLayout.setVisibility(View.INVISIBLE);
        fragment.directButton.setClickable(false);
        fragment.attendedButton.setClickable(false);
        // Only the destination string is passed. Direct versus attended is chosen by which
        // listener method is called.
        fragment.listener.transferCallAttended(destination);
    }

    /**
     * @return Transfer dial pad fragment
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        // Inflated with attachToRoot false, since the fragment system adds the returned view
        // itself.
        View view = inflater.inflate(R.layout.transfer_dial_pad_fragment, container, false);
        View findViewById = view.findViewById(R.id.dial_pad_input);
        Intrinsics.checkNotNullExpressionValue(findViewById, "v.findViewById(R.id.dial_pad_input)");
        // Stored first, because appendDigit and deleteDigit read it on every key press.
        this.inputView = (TextView) findViewById;
        ((Button) view.findViewById(R.id.dial_button_0)).setOnClickListener(this.clickListener);
        ((Button) view.findViewById(R.id.dial_button_1)).setOnClickListener(this.clickListener);
        ((Button) view.findViewById(R.id.dial_button_2)).setOnClickListener(this.clickListener);
        ((Button) view.findViewById(R.id.dial_button_3)).setOnClickListener(this.clickListener);
        ((Button) view.findViewById(R.id.dial_button_4)).setOnClickListener(this.clickListener);
        ((Button) view.findViewById(R.id.dial_button_5)).setOnClickListener(this.clickListener);
        ((Button) view.findViewById(R.id.dial_button_6)).setOnClickListener(this.clickListener);
        ((Button) view.findViewById(R.id.dial_button_7)).setOnClickListener(this.clickListener);
        ((Button) view.findViewById(R.id.dial_button_8)).setOnClickListener(this.clickListener);
        ((Button) view.findViewById(R.id.dial_button_9)).setOnClickListener(this.clickListener);
        ((ImageButton) view.findViewById(R.id.dial_button_backspace)).setOnClickListener(this.clickListener);
        // The row and both buttons are looked up after the keys are wired. The key listeners read
        // them only on a click, which can only come after this method returns.
        View findViewById2 = view.findViewById(R.id.dial_pad_transfer_buttons_layout);
        Intrinsics.checkNotNullExpressionValue(findViewById2, "v.findViewById(R.id.dial…_transfer_buttons_layout)");
        this.buttonsLayout = (LinearLayout) findViewById2;
        View findViewById3 = view.findViewById(R.id.dial_pad_direct_button);
        Intrinsics.checkNotNullExpressionValue(findViewById3, "v.findViewById(R.id.dial_pad_direct_button)");
        this.directButton = (Button) findViewById3;
        View findViewById4 = view.findViewById(R.id.dial_pad_attended_button);
        Intrinsics.checkNotNullExpressionValue(findViewById4, "v.findViewById(R.id.dial_pad_attended_button)");
        this.attendedButton = (Button) findViewById4;
        Button button = this.directButton;
        Button button2 = null;
        if (button == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mDirectButton");
            button = null;
        }
        // Each transfer button gets its own lambda rather than the shared clickListener, because
        // handleDialClick would fall to its default for these ids.
        button.setOnClickListener(clicked -> handleDirectClick(this, clicked));
        Button button3 = this.attendedButton;
        if (button3 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mAttendedButton");
        } else {
            button2 = button3;
        }
        button2.setOnClickListener(clicked -> handleAttendedClick(this, clicked));
        return view;
    }
}
