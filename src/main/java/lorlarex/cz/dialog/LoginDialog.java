/*
 * Collects a nickname and password and passes them to the application's SecuritySingleton.login,
 * with this dialog as the callback. loaded() receives the outcome tag. A wrong password shows a
 * toast and keeps the dialog open for another try. A successful login reports RESULT_OK to the
 * target fragment and closes. The progress overlay is shown while login runs and hidden on every
 * callback.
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
import android.widget.Toast;

import lorlarex.cz.R;
import lorlarex.cz.application.FareBanditApplication;
import lorlarex.cz.interfaces.OnLoadFinishCallback;
import lorlarex.cz.singleton.SecuritySingleton;

public class LoginDialog extends DialogFragment implements OnLoadFinishCallback {


	private Button cancelBtn, loginBtn;
	private EditText nickEditText, passwordEditText;

	private View progressLayout;

     @Override
     public Dialog onCreateDialog(Bundle savedInstanceState) {
          View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_login,null);


		 progressLayout = view.findViewById(R.id.progressLayout);
		 progressLayout.setVisibility(View.GONE);
		 nickEditText = (EditText)view.findViewById(R.id.nickNameEditText);
		 passwordEditText = (EditText)view.findViewById(R.id.passwordEditText);
		 cancelBtn = (Button)view.findViewById(R.id.cancel);
		 loginBtn = (Button)view.findViewById(R.id.loginBtn);

		 cancelBtn.setOnClickListener(new View.OnClickListener() {
			 @Override
			 public void onClick(View v) {
				 LoginDialog.this.dismiss();
			 }
		 });

		 loginBtn.setOnClickListener(new View.OnClickListener() {
			 @Override
			 public void onClick(View v) {

				 String nick = nickEditText.getText().toString();
				 String password = passwordEditText.getText().toString();

				 // Both fields must be non-empty; otherwise no login call is made and the user is
				 // prompted.
				 if(nick.length() > 0 && password.length() > 0) {
					 progressLayout.setVisibility(View.VISIBLE);
					 ((FareBanditApplication)getActivity().getApplication()).getSecuritySingleton().login(nick, password, LoginDialog.this, getActivity());
				 } else {
					 Toast.makeText(getActivity(),R.string.please_fill_login_and_password,Toast.LENGTH_SHORT).show();
				 }

			 }
		 });

          AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
          builder.setView(view);
          return builder.create();
     }

	@Override
	public void loaded(String tag) {
		// Tags other than WRONG_PASSWORD and LOGGED_IN only hide the overlay, leaving the dialog
		// open.
		if(tag == SecuritySingleton.WRONG_PASSWORD) {
			Toast.makeText(getActivity(),R.string.wrong_password_or_username,Toast.LENGTH_SHORT).show();
		} else if (tag == SecuritySingleton.LOGGED_IN) {
			sendResultLoginBack();
		}

		progressLayout.setVisibility(View.GONE);

	}

	/**
	 * Sends RESULT_OK with an empty intent straight to the target fragment, so a target fragment
	 * must be set, then closes.
	 */
	private void sendResultLoginBack() {
		// Report successful login to the target fragment
		Intent i = new Intent();
		getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, i);
		this.dismiss();
	}
}
