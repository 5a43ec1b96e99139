/*
 * Checks that the request tasks GetDataArray and GetDataPost report a failed call through their
 * Error callback. Both callbacks append to a shared buffer. errorOf clears that buffer, runs the
 * task and waits for it, so each check sees only that task's message.
 */
package it.calsavan.calsavan.utils;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;

import it.calsavan.calsavan.AppCase;

public class GetDataErrorsTest extends AppCase {
    private final StringBuilder error = new StringBuilder();

    private final IGetDataArrayResponse arrayResponse = new IGetDataArrayResponse() {
        public void Success(JSONArray json) {
        }

        public void Error(String message) {
            error.append(message);
        }
    };

    private String errorOf(android.os.AsyncTask<String, Void, ?> task) {
        // Cleared first because every callback writes into the same buffer.
        error.setLength(0);
        // execute() gets no arguments here, because the URL and parameters were passed to the
        // constructor.
        task.execute();
        idle();
        return error.toString();
    }

    @Test
    public void aMissingCallGivesItsReasonPhrase() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        String url = HelperClass.WebSiteApi + "NoSuchCall";
        // An unknown endpoint yields the HTTP reason phrase, for both tasks alike.
        assertEquals("Not Found", errorOf(new GetDataArray(activity, url, new ArrayList<>(), arrayResponse)));
        assertEquals("Not Found", errorOf(new GetDataPost(activity, url, new ArrayList<>(), new IGetDataResponse() {
            public void Success(JSONObject json) {
            }

            public void Error(String message) {
                error.append(message);
            }
        })));
    }

    @Test
    public void aServerErrorGivesItsExceptionMessage() {
        // A refusal from the server reports the server's own message instead of the status phrase.
        Activity activity = Robolectric.setupActivity(Activity.class);
        // With no stored user the request carries no Authorization, which the server refuses.
        assertEquals("Utente non autenticato", errorOf(new GetDataArray(activity,
                HelperClass.WebSiteApi + "GetCurrentTutors", new ArrayList<>(), arrayResponse)));
    }
}
