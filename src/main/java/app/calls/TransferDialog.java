/*
 * Full-screen, cancelable dialog that shows a caller-supplied list of fragments as pages of a
 * ViewPager, with a cancel button that dismisses it. The pages are attached through the child
 * fragment manager, so they belong to this dialog. The window is stretched to match its parent in
 * onStart.
 */
package app.calls;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

import se.comcenter.unified.R;

public final class TransferDialog extends DialogFragment {
    private final List<Fragment> fragments;

    /**
     * @param fragments Fragments to display in the transfer dialog
     */
    public TransferDialog(List<? extends Fragment> fragments) {
        super();
        Intrinsics.checkNotNullParameter(fragments, "fragments");
        // Keeps the caller's list, not a copy, and later hands that same list to the pager
        // adapter. The unchecked cast widens the element type to Fragment.
        this.fragments = (List<Fragment>) fragments;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Allows the dialog to be cancelled, for example with the back button, in addition to the
        // cancel button.
        setCancelable(true);
    }

    /**
     * @return Transfer dialog
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        // The base result is discarded; the layout inflated below is what is returned.
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.transfer_dialog_view, container, false);
        ViewPager viewPager = view.findViewById(R.id.transfer_view_pager);
        Context requireContext = requireContext();
        FragmentManager childFragmentManager = getChildFragmentManager();
        // The child fragment manager ties the page fragments to this dialog's lifecycle rather
        // than the activity's.
        viewPager.setAdapter(new TransferPagerAdapter(requireContext, childFragmentManager, fragments));
        ((Button) view.findViewById(R.id.transfer_view_cancel_button)).setOnClickListener(clicked -> onCancelClick(this, clicked));
        return view;
    }

    /**
     *
     * @param view Unused
     */
    private static void onCancelClick(TransferDialog fragment, View view) {
        Intrinsics.checkNotNullParameter(fragment, "this$0");
        // Closes the dialog whichever page is showing, without calling anything else.
        fragment.dismiss();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(view, "view");
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();

        if (dialog != null) {
            Window window = dialog.getWindow();

            if (window != null) {
                // The dialog window fills the screen in both directions. This is done in onStart,
                // where the dialog already exists; getDialog can still be null, hence the checks.
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
        }
    }
}
