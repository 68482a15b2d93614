/*
 * Base bottom sheet that applies BottomSheetDialogTheme: getTheme returns it and onCreateDialog
 * passes it to a new BottomSheetDialog, so every subclass gets that theme.
 */
package app.calls;

import android.app.Dialog;
import android.os.Bundle;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import se.comcenter.unified.R;

public class ThemedBottomSheet extends BottomSheetDialogFragment {
    @Override
    public int getTheme() {
        return R.style.BottomSheetDialogTheme;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new BottomSheetDialog(requireContext(), getTheme());
    }
}
