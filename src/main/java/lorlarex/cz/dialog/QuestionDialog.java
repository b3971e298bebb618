/*
 * Builds a two-button alert from the text and OK label stored in the fragment's arguments, so both
 * survive recreation. The caller must set a target fragment and request code before showing it.
 */
package lorlarex.cz.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import lorlarex.cz.R;

/**
 * Asks a question; OK sends RESULT_OK to the target fragment, cancel only closes.
 */
public class QuestionDialog extends DialogFragment {

    private static final String TEXT_ARG = "text";
    private static final String OK_ARG = "ok";

    public static QuestionDialog getInstance(String text, String okText) {
        QuestionDialog dialog = new QuestionDialog();
        Bundle args = new Bundle();
        args.putString(TEXT_ARG, text);
        args.putString(OK_ARG, okText);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getArguments().getString(TEXT_ARG));
        builder.setPositiveButton(getArguments().getString(OK_ARG), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The answer goes straight to the target's onActivityResult with its request code
                // and an empty intent, so a missing target fails here.
                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, new Intent());
            }
        });
        // No listener, so cancel only dismisses the dialog and the target hears nothing.
        builder.setNegativeButton(R.string.cancel, null);
        return builder.create();
    }
}
