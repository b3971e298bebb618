/*
 * Shows the cities as a pick list. The cities are kept as a parcelable list in the arguments so
 * the dialog can be rebuilt. The pick is reported by position, so the caller must map it back into
 * the same list it passed.
 */
package lorlarex.cz.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import java.util.ArrayList;

import lorlarex.cz.model.CityModel;

/**
 * Lists the cities by name; a pick sends RESULT_OK with the position in "selection_callback" to
 * the target fragment.
 */
public class SelectCityDialog extends DialogFragment {

    private static final String CITIES_ARG = "cities";

    public static SelectCityDialog getInstance(ArrayList<CityModel> cities) {
        SelectCityDialog dialog = new SelectCityDialog();
        Bundle args = new Bundle();
        args.putParcelableArrayList(CITIES_ARG, cities);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ArrayList<CityModel> cities = getArguments().getParcelableArrayList(CITIES_ARG);
        // Names are copied in order, so item i of the dialog is cities.get(i).
        String[] names = new String[cities.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = cities.get(i).getName();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setItems(names, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int position) {
                Intent result = new Intent();
                result.putExtra("selection_callback", position);
                // Reports to the target fragment's onActivityResult with its request code, so a
                // target must be set before show; then the dialog closes itself.
                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, result);
                dismiss();
            }
        });
        return builder.create();
    }
}
