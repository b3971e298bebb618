/*
 * Shows a registration form in an AlertDialog, checks the nickname and both password fields
 * locally, and then passes nick and password to the application's security singleton with this
 * dialog as the callback. A progress layout stays visible while the request runs. loaded hides it
 * again for every tag, shows a toast when the name or the device is already used, and on LOGGED_IN
 * reports RESULT_OK to the target fragment and closes itself. The caller is expected to set a
 * target fragment before showing the dialog, because sendResultLoginBack calls that fragment's
 * onActivityResult.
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

public class RegisterDialog extends DialogFragment implements OnLoadFinishCallback {

    private View progressLayout;
    private EditText nickEditText;
    private EditText passwordEditText;
    private EditText password2EditText;
    private Button cancelBtn;
    private Button registerBtn;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The parent is null because the view is handed to the AlertDialog through setView rather
        // than attached to a container here.
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_register, null);
        progressLayout = view.findViewById(R.id.progressLayout);
        // Hidden until a register request is in flight; loaded hides it again.
        progressLayout.setVisibility(View.GONE);
        nickEditText = (EditText) view.findViewById(R.id.nickNameEditText);
        passwordEditText = (EditText) view.findViewById(R.id.passwordEditText);
        password2EditText = (EditText) view.findViewById(R.id.password2EditText);

        cancelBtn = (Button) view.findViewById(R.id.cancel);
        registerBtn = (Button) view.findViewById(R.id.registerBtn);

        // closes the dialog
        cancelBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                RegisterDialog.this.dismiss();
            }
        });

        // validates the input and registers the user
        registerBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                String nick = nickEditText.getText().toString();
                String password = passwordEditText.getText().toString();
                String password2 = password2EditText.getText().toString();
                // Empty nick or password stops here. For example, nick "a" with password "" gives
                // the first toast. password2 needs no emptiness check of its own, because it must
                // equal password in the next branch.
                if(nick.length() == 0 || password.length() == 0){
                    Toast.makeText(getActivity(), R.string.please_fill_login_and_password, Toast.LENGTH_SHORT).show();
                }else if(! password.equals(password2)){
                    Toast.makeText(getActivity(), R.string.password_do_not_match, Toast.LENGTH_SHORT).show();
                }else{
                    // Shown before the request starts, so it is already visible when loaded later
                    // hides it.
                    progressLayout.setVisibility(View.VISIBLE);
                    ((FareBanditApplication)getActivity().getApplication()).getSecuritySingleton().register(nick, password, RegisterDialog.this, getActivity());
                }
            }
        });

        // build view into AlertDialog
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);

        return builder.create();
    }

    @Override
    public void loaded(String tag) {
        // Any tag other than these three only hides the progress layout.
        if(tag == SecuritySingleton.USER_NAME_EXISTS){
            Toast.makeText(getActivity(), R.string.register_name_used, Toast.LENGTH_SHORT).show();
        }else if(tag == SecuritySingleton.DEVICE_ALREADY_USED){
            Toast.makeText(getActivity(), R.string.register_device_used, Toast.LENGTH_SHORT).show();
        }else if(tag == SecuritySingleton.LOGGED_IN){
            sendResultLoginBack();
        }
        // Runs for every tag, so a failed attempt leaves the form usable for another try.
        progressLayout.setVisibility(View.GONE);
    }

    /**
     * The empty Intent carries no data, so the target fragment learns of success only from the
     * request code and RESULT_OK; the dialog then closes itself.
     */
    private void sendResultLoginBack() {
        Intent result = new Intent();
        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, result);
        this.dismiss();
    }
}
