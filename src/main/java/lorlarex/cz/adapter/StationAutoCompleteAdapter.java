/*
 * Backs an autocomplete field with station names. The adapter starts empty, and each filter run
 * fills it with the names from the given list that contain the typed text. Both sides go through
 * normalize, so accents and case do not matter.
 */
package lorlarex.cz.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import java.util.ArrayList;

import lorlarex.cz.utils.AccentRemoval;

/**
 * Suggests the station names that contain the typed text, ignoring accents and case.
 */
public class StationAutoCompleteAdapter extends ArrayAdapter<String> {

    private final ArrayList<String> stations;

    public StationAutoCompleteAdapter(Context context, int resource, ArrayList<String> stations) {
        // The shown list starts empty. stations is kept apart as the source every filter run
        // searches, so narrowing the shown items never loses names.
        super(context, resource, new ArrayList<String>());
        this.stations = stations;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                ArrayList<String> matches = new ArrayList<String>();
                // A null constraint gives no matches, which empties the list.
                if (constraint != null) {
                    String typed = normalize(constraint.toString());
                    for (String station : stations) {
                        if (normalize(station).contains(typed)) {
                            matches.add(station);
                        }
                    }
                }
                FilterResults results = new FilterResults();
                results.values = matches;
                results.count = matches.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Replaces the shown items with this run's matches.
                clear();
                addAll((ArrayList<String>) results.values);
            }
        };
    }

    private static String normalize(String text) {
        return AccentRemoval.removeAccents(text).toLowerCase();
    }
}
