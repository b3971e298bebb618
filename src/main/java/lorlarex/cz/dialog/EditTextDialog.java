/*
 * Asks the user for one line of text and hands it back to the target fragment. getInstance stores
 * title, hint and OK-button label in the arguments, and onCreate reads them back. OK with
 * non-empty text sends RESULT_OK with the text under COMMENT_ARG and closes; empty text shows a
 * toast and keeps the dialog open.
 */
package lorlarex.cz.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import lorlarex.cz.R;

public class EditTextDialog extends DialogFragment {

	private Button okBtn, cancelBtn;

	private EditText messageEditText;

	private String hint;
	private String title;
	private String okBtnText;

	private TextView titleTextView;

	/**
	 * Bundle keys shared by getInstance and onCreate; receivers read the entered text from the
	 * result intent under COMMENT_ARG.
	 */
	public static String TITLE_ARG = "TITLE_ARG";
	public static String HINT_ARG = "HINTN_ARG";
	public static String OK_BTN_ARG = "OK_BTN_ARG";
	public static String COMMENT_ARG = "COMMENT_ARG";

	public static EditTextDialog getInstance (String title, String hint, String okBtn) {
		EditTextDialog dialog = new EditTextDialog();
		Bundle args = new Bundle();
		args.putString(EditTextDialog.TITLE_ARG,title);
		args.putString(EditTextDialog.HINT_ARG,hint);
		args.putString(EditTextDialog.OK_BTN_ARG,okBtn);
		dialog.setArguments(args);
		return dialog;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without arguments the title, hint and button label stay null.
		if(getArguments() != null) {
			title = getArguments().getString(EditTextDialog.TITLE_ARG);
			hint = getArguments().getString(EditTextDialog.HINT_ARG);
			okBtnText = getArguments().getString(EditTextDialog.OK_BTN_ARG);
		}

	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_edit_text,null);

		titleTextView = (TextView)view.findViewById(R.id.title);
		messageEditText = (EditText)view.findViewById(R.id.messageEditText);

		cancelBtn = (Button) view.findViewById(R.id.cancelBtn);
		okBtn = (Button)view.findViewById(R.id.okBtn);

		titleTextView.setText(title);
		messageEditText.setHint(hint);

		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EditTextDialog.this.dismiss();
			}
		});

		okBtn.setText(okBtnText);
		okBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Any non-empty input is accepted, including text made only of spaces.
				if(messageEditText.getText().toString().length() > 0) {
					sendResultBack(messageEditText.getText().toString());
				} else {
					Toast.makeText(getActivity(), R.string.fill_comment, Toast.LENGTH_SHORT).show();
				}
			}
		});

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
		return builder.create();
	}

	/**
	 * Calls the target fragment's onActivityResult directly, so a target fragment must be set
	 * before the dialog is shown.
	 */
	private void sendResultBack(String messageText) {
		// Pass the entered text back to the target fragment
		Intent i = new Intent();
		i.putExtra(EditTextDialog.COMMENT_ARG, messageText);
		getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, i);
		this.dismiss();
	}
}
