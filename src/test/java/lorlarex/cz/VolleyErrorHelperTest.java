/*
 * Checks which text VolleyErrorHelper.getMessage gives for each kind of Volley error, using the
 * app's string resources as the expected values.
 */
package lorlarex.cz;

import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import org.junit.Test;

import java.nio.charset.StandardCharsets;

import lorlarex.cz.utils.VolleyErrorHelper;

import static org.junit.Assert.assertEquals;

public class VolleyErrorHelperTest extends AppTest {

    private String message(Object error) {
        return VolleyErrorHelper.getMessage(error, app);
    }

    private static ServerError serverError(int status, String body) {
        // Only the status and the UTF-8 JSON body vary between cases; not-modified is false,
        // network time zero and headers null.
        return new ServerError(new NetworkResponse(status, body.getBytes(StandardCharsets.UTF_8), false, 0, null));
    }

    @Test
    public void eachKindOfErrorGetsItsMessage() {
        assertEquals(app.getString(R.string.generic_server_down), message(new TimeoutError()));
        // For 404, 422 and 401 the text is the body's error field, while a 500 with the same kind
        // of body falls back to the same server-down text as a timeout.
        assertEquals("Station unknown", message(serverError(404, "{\"error\":\"Station unknown\"}")));
        assertEquals("Bad line", message(serverError(422, "{\"error\":\"Bad line\"}")));
        assertEquals("Log in first", message(serverError(401, "{\"error\":\"Log in first\"}")));
        assertEquals(app.getString(R.string.generic_server_down), message(serverError(500, "{\"error\":\"x\"}")));
        assertEquals(app.getString(R.string.no_internet), message(new NoConnectionError()));
        assertEquals(app.getString(R.string.generic_error), message(new VolleyError()));
    }
}
