/*
 * Wraps an indeterminate progress dialog in a dialog fragment, so the fragment manager shows and
 * restores it like any other fragment.
 */
package lorlarex.cz.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * The loading dialog shown while the server answers.
 */
public class BrownProgressDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setIndeterminate(true);
        return dialog;
    }
}
