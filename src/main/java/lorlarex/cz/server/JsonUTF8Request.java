/*
 * Changes only the response parsing of Volley's JSON object request. The body bytes are decoded as
 * UTF-8 and parsed into a JSONObject, and the cache entry is built from the response headers. Both
 * kinds of failure become a ParseError, which Volley passes to the error listener.
 */
package lorlarex.cz.server;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JSON object request whose answer is always read as UTF-8, whatever charset the server names.
 */
public class JsonUTF8Request extends JsonObjectRequest {

    public JsonUTF8Request(int method, String url, JSONObject jsonRequest,
                           Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, jsonRequest, listener, errorListener);
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            // The raw bytes are decoded here with a fixed charset, in place of the charset taken
            // from the headers.
            String json = new String(response.data, "UTF-8");
            return Response.success(new JSONObject(json), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JSONException e) {
            return Response.error(new ParseError(e));
        }
    }
}
