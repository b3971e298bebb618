/*
 * Shows a dialog that, on its recover button, asks the application's security singleton to reset
 * the password, with no user input and with this dialog as the callback. A progress layout is
 * shown while the request runs. loaded hides it for every tag, shows a toast for
 * DEVICE_NOT_REGISTERED, and on LOGGED_IN sends RESULT_OK to the target fragment and dismisses.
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
import android.widget.Toast;

import lorlarex.cz.R;
import lorlarex.cz.application.FareBanditApplication;
import lorlarex.cz.interfaces.OnLoadFinishCallback;
import lorlarex.cz.singleton.SecuritySingleton;

public class ResetPasswordDialog extends DialogFragment implements OnLoadFinishCallback {

    private View progressLayout;
    private Button cancelBtn;
    private Button recoverPasswordBtn;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_reset_password, null);
        progressLayout = view.findViewById(R.id.progressLayout);
        // Hidden until the reset request starts.
        progressLayout.setVisibility(View.GONE);

        cancelBtn = (Button) view.findViewById(R.id.cancel);
        recoverPasswordBtn = (Button) view.findViewById(R.id.recoverPwBtn);

        // closes the dialog
        cancelBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                ResetPasswordDialog.this.dismiss();
            }
        });

        // requests a password reset
        recoverPasswordBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Made visible before the call, so loaded can hide it whatever tag comes back.
                progressLayout.setVisibility(View.VISIBLE);
                ((FareBanditApplication)getActivity().getApplication()).getSecuritySingleton().resetPassword(ResetPasswordDialog.this, getActivity());
            }
        });

        // build view into AlertDialog
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);

        return builder.create();
    }

    @Override
    public void loaded(String tag) {
        // Other tags besides these two only end the progress display.
        if(tag == SecuritySingleton.DEVICE_NOT_REGISTERED){
            Toast.makeText(getActivity(), R.string.device_not_registered, Toast.LENGTH_SHORT).show();
        }else if(tag == SecuritySingleton.LOGGED_IN){
            sendResultLoginBack();
        }
        progressLayout.setVisibility(View.GONE);
    }

    /**
     * Reports success to the fragment set through setTargetFragment, using its request code and an
     * empty Intent, then closes the dialog.
     */
    private void sendResultLoginBack() {
        Intent result = new Intent();
        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, result);
        this.dismiss();
    }
}
