/*
 * Keeps one app-wide account session: the current user, a random login hash and a device id, all
 * stored in a private SharedPreferences file and read back when the singleton is built. login,
 * register and resetPassword each post a JSON body through the application's Volley queue and
 * report one of the status constants to an OnLoadFinishCallback. A successful register or reset
 * goes on to call login, and a successful login replaces the user with the server's record and
 * saves it. saveLogin and logout write the prefs and then notify the one registered
 * OnLoginChangedCallback. A user id of -1 means logged out.
 */
package lorlarex.cz.singleton;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

import lorlarex.cz.R;
import lorlarex.cz.application.FareBanditApplication;
import lorlarex.cz.interfaces.OnLoadFinishCallback;
import lorlarex.cz.interfaces.OnLoginChangedCallback;
import lorlarex.cz.model.UserModel;
import lorlarex.cz.server.JsonUTF8Request;
import lorlarex.cz.server.Server;
import lorlarex.cz.utils.VolleyErrorHelper;

public class SecuritySingleton {

    public static final String PREF_NAME = "RWUserData";
    public static final String HAS_WIDGET_SHARED_PREFS= "has_widget";
    public static final String ADS_REMOVED_SHARED_PREFS= "ads_removed";

    /**
     * Status strings passed to OnLoadFinishCallback.loaded; ERROR covers network failures and
     * replies whose JSON could not be read.
     */
    public static final String ERROR = "ERROR";
    public static final String LOGGED_IN = "LOGGED_IN";
    public static final String USER_NAME_EXISTS = "USER_NAME_EXISTS";
    public static final String DEVICE_ALREADY_USED = "DEVICE_ALREADY_USED";
    private static final String TAG = "SERCURITY_TAG";
    public static final String WRONG_PASSWORD = "WRONG_PASSWORD";
    public static final String DEVICE_NOT_REGISTERED = "DEVICE_NOT_REGISTERED";
    public static final String PASSWORD_RESET_DONE = "PASSWORD_RESET_DONE";

    /**
     * Holds whatever getPhoneIMEI returned, or an empty string when no id was available. It is
     * restored from prefs, and requests include it as deviceId only when it is non-empty.
     */
    private String deviceIdHash;
    private UserModel user;
    /**
     * Hex SHA-1 value sent as securityId. An empty string means it has not been generated yet, and
     * once set it is reused and saved along with the user.
     */
    private String generatedHash;
    private Context context;
    private OnLoginChangedCallback loginChangeListener;
    public int showAboutRank;
    public int showAboutVersion = 0;
    private static SecuritySingleton sInstance;

    /**
     * The user starts as an empty UserModel and is then filled from prefs, so an earlier session
     * is back in place before any method runs.
     */
    private SecuritySingleton(Context context) {
        this.context = context;
        user = new UserModel();
        loadFromSharedPrefs();
    }

    /**
     * Only the Context from the first call is kept, and it serves all later prefs access and
     * toasts; contexts passed on later calls are ignored.
     */
    public static SecuritySingleton getInstance(Context context){
        if(sInstance == null) {
            sInstance = new SecuritySingleton(context);
        }
        return sInstance;
    }

    public void login(final String userName, final String password, final OnLoadFinishCallback listener, final Activity activity) {
        // The hash is built only when empty, so the first name and password used fix it, and later
        // logins reuse the stored value.
        if(generatedHash.length() == 0) {
            generatedHash = generateHash(userName, password);
        }
        // The lookup can return empty while the phone-state permission is still being requested,
        // so a later call tries again.
        if(deviceIdHash.length() == 0) {
            deviceIdHash = getPhoneIMEI(activity);
        }

        String url = Server.LOGIN_USER;
        JSONObject jsonParams = new JSONObject();
        try {
            // Values are URL-encoded before going into the JSON, e.g. "a b" is sent as "a+b".
            jsonParams.put("userName", URLEncoder.encode(userName, "utf-8"));
            jsonParams.put("password", URLEncoder.encode(password, "utf-8"));
            jsonParams.put("securityId", generatedHash);
            if(deviceIdHash.length() > 0) {
                jsonParams.put("deviceId", deviceIdHash);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        JsonUTF8Request addReq = new JsonUTF8Request(Request.Method.POST, url, jsonParams,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Gson gson = new Gson();
                        // Any reply carrying an "error" key counts as bad credentials, whatever
                        // the error says.
                        if(response.has("error")){
                            // login failed, wrong username / password
                            if(listener!= null) {
                                listener.loaded(WRONG_PASSWORD);
                            }
                        } else {
                            try {
                                // The whole user object is replaced by the server's "user" record,
                                // and the name is then set from the argument the caller passed.
                                user = gson.fromJson(response.getJSONObject("user").toString(), UserModel.class);

                                user.setUserName(userName);
                                // The user is saved and login listeners are told before the caller
                                // gets LOGGED_IN.
                                saveLogin();
                                if(listener!= null) {
                                    listener.loaded(LOGGED_IN);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                if(listener!= null) {
                                    listener.loaded(ERROR);
                                }
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Transport failures show a toast through the stored context and are then
                        // reported as ERROR.
                        Toast.makeText(context, VolleyErrorHelper.getMessage(error, context), Toast.LENGTH_LONG).show();
                        if(listener!= null) {
                            listener.loaded(ERROR);
                        }
                    }
                }
        );
        // Requests are queued under TAG so they share one tag in the application's queue.
        FareBanditApplication.getInstance().addToRequestQueue(addReq, TAG);
    }


    /**
     * Identifies the account only by device id, so it needs a non-empty id from prefs or from
     * getPhoneIMEI.
     */
    public void resetPassword(final OnLoadFinishCallback listener, final Activity activity) {
        if(deviceIdHash.length() == 0) {
            deviceIdHash = getPhoneIMEI(activity);
        }

        if (deviceIdHash.length() == 0 || deviceIdHash.equals("")) {
            // With no device id, no request is sent; the user gets a toast and the caller gets
            // ERROR at once.
            Toast.makeText(context, R.string.device_has_no_imei_to_reset_pw, Toast.LENGTH_LONG).show();
            listener.loaded(ERROR);
            return;
        }
        String url = Server.RESET_PASSWORD;
        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("deviceId", deviceIdHash);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonUTF8Request addReq = new JsonUTF8Request(Request.Method.POST, url, jsonParams,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // An "error" reply means the server has no account for this device.
                        if(response.has("error")){
                            // reset failed, device is not registered
                            if(listener != null) {
                                listener.loaded(DEVICE_NOT_REGISTERED);
                            }
                        } else {
                            try {
                                // The server sends the user name and a fresh password inside
                                // "data".
                                JSONObject userData = response.getJSONObject("data");
                                String userName = userData.getString("user_name");
                                String newPw = userData.getString("new_password");
                                // Logs in with the new credentials, so the listener receives
                                // login's result (LOGGED_IN, WRONG_PASSWORD or ERROR) rather than
                                // a reset-specific status.
                                login(userName, newPw, listener, activity);
                                // The new password is shown to the user while the login request is
                                // still running.
                                Toast.makeText(context, context.getString(R.string.your_new_pw, newPw), Toast.LENGTH_LONG).show();
                            } catch (JSONException e) {
                                e.printStackTrace();
                                if (listener != null) {
                                    listener.loaded(ERROR);
                                }
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(context, VolleyErrorHelper.getMessage(error, context), Toast.LENGTH_LONG).show();
                        if (listener != null) {
                            listener.loaded(ERROR);
                        }
                    }
                }
        );
        FareBanditApplication.getInstance().addToRequestQueue(addReq, TAG);
    }


    /**
     * Hash and device id follow the same build-once rules as login, and the body has the same
     * shape but goes to the register endpoint.
     */
    public void register(final String userName, final String password, final OnLoadFinishCallback listener, final Activity activity) {
        if(generatedHash.length() == 0) {
            generatedHash = generateHash(userName, password);
        }
        if(deviceIdHash.length() == 0) {
            deviceIdHash = getPhoneIMEI(activity);
        }

        String url = Server.REGISTER_USER;

        JSONObject jsonParams = new JSONObject();

        try {
            jsonParams.put("userName", URLEncoder.encode(userName, "utf-8"));
            jsonParams.put("password", URLEncoder.encode(password, "utf-8"));
            jsonParams.put("securityId", generatedHash);
            if(deviceIdHash.length() > 0) {
                jsonParams.put("deviceId", deviceIdHash);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        JsonUTF8Request addReq = new JsonUTF8Request(Request.Method.POST, url, jsonParams,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if(response.has("error")){
                            try {
                                JSONObject errorJson = response.getJSONObject("error");
                                String errorMessage = errorJson.getString("msg");
                                // The message is compared ignoring case, and any other error
                                // message is reported as DEVICE_ALREADY_USED.
                                if(errorMessage.equalsIgnoreCase("USER_NAME_EXISTS")){
                                    // username exists
                                    if(listener != null) {
                                        listener.loaded(USER_NAME_EXISTS);
                                    }
                                } else {
                                    // device used twice
                                    if(listener != null) {
                                        listener.loaded(DEVICE_ALREADY_USED);
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            // Success is recognised by a "user_id" key, and it then logs in with
                            // the same credentials so the caller ends up with login's status.
                            if(response.has("user_id")) {
                                login(userName, password, listener, activity);
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("DATA error", error.toString());
                        Toast.makeText(context, VolleyErrorHelper.getMessage(error, context), Toast.LENGTH_LONG).show();
                        if(listener != null) {
                            listener.loaded(ERROR);
                        }
                    }
                }
        );
        FareBanditApplication.getInstance().addToRequestQueue(addReq, TAG);
    }

    /**
     * Runs after a successful login, persisting the session before telling the change listener.
     */
    public void saveLogin(){
        saveToSharedPrefs();
        if(loginChangeListener != null) {
            loginChangeListener.loginChanged(true);
        }
    }

    public UserModel getUser() {
        return user;
    }


    /**
     * Only id, rank and name go back to their logged-out values; ban count, hash and device id
     * stay and are saved again.
     */
    public void logout() {
        user.setId(-1);
        user.setRank(-1);
        user.setUserName("");
        saveToSharedPrefs();
        if(loginChangeListener != null){
            loginChangeListener.loginChanged(false);
        }
    }

    /**
     * Logged in means any id other than the -1 sentinel that logout and an empty prefs file both
     * give.
     */
    public boolean isLogedIn(){
        return user.getId() != -1;
    }

    /**
     * Only one listener is held, so setting a new one replaces the previous one.
     */
    public void setLoginChangeListener(OnLoginChangedCallback loginChange) {
        loginChangeListener = loginChange;
    }

    /**
     * Clears the listener only if it is the same instance, so a screen that unregisters late does
     * not remove one registered after it.
     */
    public void removeLoginChangeListener(OnLoginChangedCallback loginChange) {
        if (loginChangeListener == loginChange) {
            loginChangeListener = null;
        }
    }

    private void loadFromSharedPrefs() {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // The id is stored as a string and parsed into an int, and the default "-1" makes a fresh
        // install start logged out.
        String userId = prefs.getString("userId", "-1");
        Log.e("USER ID", userId);
        user.setUserName(prefs.getString("userName", ""));
        user.setRank(prefs.getInt("userRank", -1));
        user.setId(Integer.parseInt(userId));
        user.setBanCount(prefs.getInt("banCount", 0));
        // Hash and device id default to empty, which makes login and register generate them on
        // first use.
        generatedHash = prefs.getString("generatedHash", "");
        deviceIdHash = prefs.getString("deviceIdHash", "");
    }

    public void saveToSharedPrefs() {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("userName", user.getUserName());
        editor.putString("userId", user.getId()+ "");
        editor.putInt("userRank", user.getRank());
        editor.putInt("banCount", user.getBanCount());
        editor.putString("generatedHash", generatedHash);
        editor.putString("deviceIdHash", deviceIdHash);
        // commit writes synchronously, so the data is stored before any change listener runs.
        editor.commit();
    }



    /**
     * Mixes name, password and the current time in milliseconds, so the same credentials give a
     * different hash on each call. SHA-1 gives 20 bytes, i.e. 40 hex characters, and the method
     * returns null if hashing throws.
     */
    private String generateHash(String userName, String password) {
        String hashValue = null;
        String toHash = userName + password + System.currentTimeMillis();
        try {
            MessageDigest  digest = MessageDigest.getInstance("SHA-1");
            digest.update(toHash.getBytes("UTF-8"), 0, toHash.getBytes("UTF-8").length);
            hashValue = bytesToHex(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return hashValue;
    }

    /**
     * Upper-case digits, so hashes come out as e.g. "0A" rather than "0a".
     */
    final protected static char[] hexArray = "0123456789ABCDEF".toCharArray();
    /**
     * Turns each byte into two characters, high nibble first, e.g. byte -1 gives v = 255 and "FF",
     * and 0x0A gives "0A".
     */
    private static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            // Masking with 0xFF turns the signed byte into the range 0-255, so the shift below
            // never yields a negative index.
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Returns the telephony device id, or an empty string when it is unavailable.
     */
    private String getPhoneIMEI(Activity activity) {
        TelephonyManager mTelephonyMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String imei = "";

        int permissionCheck = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE);
        // Without READ_PHONE_STATE it asks for the permission (request code 123) and returns empty
        // at once; the user's answer goes to the activity, and the id can only be read on a later
        // call.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // we need to get permission to read IMEI
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_PHONE_STATE}, 123);
        } else {
            // devices without telephony report no id; keep the empty value then
            String deviceId = mTelephonyMgr.getDeviceId();
            if (deviceId != null) {
                imei = deviceId;
            }
        }

        return imei;
    }
}
