/*
 * Shows a bottom-sheet dial pad for use during a call. Each key press adds its character to an
 * on-screen input line and sends the same character to the ApiEventSink as a DTMF tone.
 * onCreateView must run before any key press, because it inflates the layout, keeps the input
 * TextView and wires all twelve keys to one shared click listener. That listener maps the clicked
 * view's id to a character in handleDialClick, which hands it to appendInput. The listener comes
 * either from the constructor or, when the system recreates the sheet, from the host context in
 * onAttach.
 */
package app.calls;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import app.api.ApiEventSink;

import kotlin.jvm.internal.Intrinsics;

import se.comcenter.unified.R;

public final class CallDialPadFragment extends ThemedBottomSheet
{
    /**
     * Not final because the no-argument constructor leaves it null until onAttach fills it. Every
     * key press calls it, so it must be set before the first click.
     */
    private ApiEventSink listener;
    private TextView inputView;
    /**
     * One listener instance is shared by all keys and tells them apart only by view id.
     */
    private final View.OnClickListener clickListener;

    /**
     * Constructor
     *
     * @param listener Used to notify a listening application of events
     */
    public CallDialPadFragment(ApiEventSink listener) {
        super();
        // Rejects a null listener up front, throwing before the sheet is built.
        Intrinsics.checkNotNullParameter(listener, "listener");
        this.listener = listener;
        this.clickListener = view -> handleDialClick(this, view);
    }

    /**
     * Used by the system when it recreates the sheet, after a rotation or a process restore; the
     * listener is then the host activity, taken in onAttach.
     */
    public CallDialPadFragment() {
        super();
        this.clickListener = view -> handleDialClick(this, view);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only fills an empty listener, so a listener passed to the constructor wins over the
        // host. Otherwise the host context must implement ApiEventSink, or the cast throws
        // ClassCastException.
        if (this.listener == null) {
            this.listener = (ApiEventSink) context;
        }
    }

    /**
     * Append a phone number digit to entered phone number
     *
     * @param input Phone number digit
     */
    private void appendInput(String input) {
        // Throws UninitializedPropertyAccessException if called before onCreateView has stored the
        // input view.
        TextView textView = this.inputView;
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
        // The new text is the old text plus one character: for example "12" and "#" give "12#".
        // The display is updated before the tone is sent.
        textView.setText(sb.append(textView3.getText()).append(input).toString());
        // Sends only the new character, not the whole line, so the listener sees one tone per key
        // press.
        this.listener.sendDtmf(input);
    }

    /**
     * OnClick handler
     *
     * @param view Used to identify the button that was clicked
     */
    private static void handleDialClick(CallDialPadFragment fragment, View view) {
        Intrinsics.checkNotNullParameter(fragment, "this$0");
        String digit;
        switch (view.getId()) {
            case R.id.dial_button_0:
                digit = "0";
                break;
            case R.id.dial_button_1:
                digit = "1";
                break;
            case R.id.dial_button_2:
                digit = "2";
                break;
            case R.id.dial_button_3:
                digit = "3";
                break;
            case R.id.dial_button_4:
                digit = "4";
                break;
            case R.id.dial_button_5:
                digit = "5";
                break;
            case R.id.dial_button_6:
                digit = "6";
                break;
            case R.id.dial_button_7:
                digit = "7";
                break;
            case R.id.dial_button_8:
                digit = "8";
                break;
            case R.id.dial_button_9:
                digit = "9";
                break;
            // The square key yields "#". Ids that match no key fall to the default and return with
            // no text change and no tone.
            case R.id.dial_button_square:
                digit = "#";
                break;
            case R.id.dial_button_star:
                digit = "*";
                break;
            default:
                return;
        }
        fragment.appendInput(digit);
    }

    /**
     * @return Call dial pad fragment
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        View view = inflater.inflate(R.layout.call_dial_pad_view, container, false);
        View findViewById = view.findViewById(R.id.dial_pad_input);
        Intrinsics.checkNotNullExpressionValue(findViewById, "v.findViewById(R.id.dial_pad_input)");
        // Stored before the listeners are set, since appendInput reads it on every click.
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
        ((Button) view.findViewById(R.id.dial_button_star)).setOnClickListener(this.clickListener);
        ((Button) view.findViewById(R.id.dial_button_square)).setOnClickListener(this.clickListener);
        return view;
    }
}
