/*
 * Shows a donation dialog whose header and text come from newInstance arguments. One button opens
 * an external donation page in a browser. Three buttons each start an in-app purchase through the
 * hosting MainActivity's mHelper, passing their own product id and the shared request code. When a
 * purchase finishes successfully it is consumed asynchronously, and a successful consumption shows
 * a thank-you toast and closes the dialog. The host activity must be a MainActivity, because the
 * dialog casts getActivity() to it.
 */
package lorlarex.cz.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import lorlarex.cz.R;
import lorlarex.cz.activity.MainActivity;
import lorlarex.cz.util.IabHelper;
import lorlarex.cz.util.IabResult;
import lorlarex.cz.util.Purchase;

public class DonateDialog extends DialogFragment {

    /**
     * Product ids for the three donation sizes; each button passes one of them to
     * launchPurchaseFlow.
     */
    private  static final String DONATION_LARGE_SKU = "large_donation";
    private  static final String DONATION_MEDIUM_SKU = "medium_donation";
    private  static final String DONATION_SMALL_SKU = "small_donation";
    /**
     * Request code passed with every purchase flow, so all three donation sizes share it.
     */
    private  static final int DONATION_REQUEST_RESULT = 10999;

    private Button payPalBtn, cancelBtn;
    private Button donateSmallBtn, donateMediumBtn, donateLargeBtn;

    private TextView textTxt, headerTxt;

    /**
     * Start empty and are replaced from the arguments in onCreate.
     */
    private String donationText = "";
    private String donationHeader = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needs the bundle built by newInstance, which always puts both the "text" and "header"
        // keys.
        donationText = getArguments().getString("text");
        donationHeader = getArguments().getString("header");
    }

    /**
     * Create a new instance of DialogFragment. This instance must be created via DonateDialog.newInstance();
     * @param text
     * @return DonateDialog
     */
    public static DonateDialog newInstance(String text, String header) {
        DonateDialog f = new DonateDialog();

        Bundle args = new Bundle();
        args.putString("text", text);
        args.putString("header", header);
        f.setArguments(args);

        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_donate,null);

        // setTexts fills the header and body; bind wires all five buttons.
        setTexts(view);
        bind(view);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        return builder.create();
    }

    private void setTexts(View view) {

        textTxt = (TextView)view.findViewById(R.id.donationTextTxt);
        headerTxt = (TextView)view.findViewById(R.id.donationHeaderTxt);

        textTxt.setText(donationText);
        headerTxt.setText(donationHeader);

    }

    private void bind(View view) {

        payPalBtn = (Button)view.findViewById(R.id.payPalBtm);
        payPalBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Opens the donation page with ACTION_VIEW in whichever app handles the link, then
                // closes the dialog.
                String url = "https://www.paypal.com/cgi-bin/webscr?cmd=_s-xclick&hosted_button_id=YOUR_BUTTON_ID";
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);

                DonateDialog.this.dismiss();
            }
        });

        cancelBtn = (Button) view.findViewById(R.id.cancelBtn);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DonateDialog.this.dismiss();
            }
        });

        // Cast once when the dialog is built; all three purchase listeners use this captured
        // activity and its mHelper.
        final MainActivity activity = (MainActivity)getActivity();
        donateSmallBtn = (Button) view.findViewById(R.id.donateSmallBtn);
        donateSmallBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The last argument is an empty payload string; results come back through
                // mDonationFinishedListener.
                activity.mHelper.launchPurchaseFlow(activity, DONATION_SMALL_SKU, DONATION_REQUEST_RESULT,
                        mDonationFinishedListener, "");
            }
        });

        donateMediumBtn = (Button) view.findViewById(R.id.donateMediumBtn);
        donateMediumBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.mHelper.launchPurchaseFlow(activity, DONATION_MEDIUM_SKU, DONATION_REQUEST_RESULT,
                        mDonationFinishedListener, "");
            }
        });

        donateLargeBtn = (Button) view.findViewById(R.id.donateLargeBtn);
        donateLargeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.mHelper.launchPurchaseFlow(activity, DONATION_LARGE_SKU, DONATION_REQUEST_RESULT,
                        mDonationFinishedListener, "");
            }
        });
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////DONATION////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////

    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {

            if(result.isSuccess()) {
                Toast.makeText(getActivity(),getString(R.string.thanks_for_donation),Toast.LENGTH_LONG).show();
                DonateDialog.this.dismiss();
            }
        }
    };

    /**
     * A failed purchase is only logged and the dialog stays open. A successful, non-null purchase
     * is handed to consumeAsync, which reports to mConsumeFinishedListener.
     */
    IabHelper.OnIabPurchaseFinishedListener mDonationFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {

            if (result.isFailure()) {
                Log.e("DONATION", "Error purchasing: " + result);
                return;
            }
            else if (purchase != null) {
                ((MainActivity)getActivity()).mHelper.consumeAsync(purchase, mConsumeFinishedListener);
            }

        }
    };
}
