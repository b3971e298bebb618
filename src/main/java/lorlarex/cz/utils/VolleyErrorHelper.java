package lorlarex.cz.utils;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.Map;

import lorlarex.cz.R;

public class VolleyErrorHelper {

    /**
     * Returns appropriate message which is to be displayed to the user
     * against the specified error object.
     * @param error
     * @param context
     * @return
     */
    public static String getMessage(Object error, Context context) {
        // Checked first because a timeout gets the server down message rather than the generic
        // one.
        if (error instanceof TimeoutError) {
            return context.getResources().getString(R.string.generic_server_down);
        }else if (isServerProblem(error)) {
            return handleServerError(error, context);
        }
        else if (isNetworkProblem(error)) {
            return context.getResources().getString(R.string.no_internet);
        }
        return context.getResources().getString(R.string.generic_error);
    }

    /**
     * Determines whether the error is related to network
     * @param error
     * @return
     */
    private static boolean isNetworkProblem(Object error) {
        return (error instanceof NetworkError) || (error instanceof NoConnectionError);
    }

    /**
     * Determines whether the error is related to server
     * @param error
     * @return
     */
    private static boolean isServerProblem(Object error) {
        return (error instanceof ServerError) || (error instanceof AuthFailureError);
    }

    /**
     * Handles the server error, tries to determine whether to show a stock message or to
     * show a message retrieved from the server.
     * @param err
     * @param context
     * @return
     */
    private static String handleServerError(Object err, Context context) {
        // Only reached for ServerError or AuthFailureError, both VolleyError subclasses, so the
        // cast holds.
        VolleyError error = (VolleyError) err;

        NetworkResponse response = error.networkResponse;
        String message;
        // With no response from the server there is no status code, so the generic error text is
        // used.
        if (response != null) {
            switch (response.statusCode) {
                case 404:
                case 422:
                case 401:
                    // For 401, 404 and 422 the body is read as a flat JSON object of strings; a
                    // body that is not such an object lands in the catch and falls back to the
                    // error's own message, which may be null.
                    try {
                        // server might return error like this { "error": "Some error occured" }
                        // Use "Gson" to parse the result
                        Gson gson = new Gson();
                        Map<String,String> result = gson.fromJson(new String(response.data),new TypeToken<Map<String, String>>(){}.getType());

                        if (result != null && result.containsKey("error")) {
                            message = result .get("error");
                            // Leaves the switch with the server supplied text, skipping the
                            // fallback below.
                            break;
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // invalid request
                    message = error.getMessage();
                    break;

                default:
                    // Any other status, such as 500, shows the server down text.
                    message = context.getResources().getString(R.string.generic_server_down);
                    break;
            }
        }else {
            message = context.getResources().getString(R.string.generic_error);
        }
        return message;
    }
}
