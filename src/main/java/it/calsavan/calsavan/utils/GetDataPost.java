/*
 * Sends form-encoded parameters by HTTP POST on a background thread and delivers the reply as a
 * JSON object. onPreExecute shows a non-cancelable progress dialog. doInBackground does the
 * connectivity check, the request and the status handling. onPostExecute then dismisses the dialog
 * and calls the delegate's Success or Error, depending on whether errorMessage was set.
 * GetResponse is the overridable step that builds and sends the request; GetData replaces it with
 * a GET and keeps the rest.
 */
package it.calsavan.calsavan.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import it.calsavan.calsavan.R;
import it.calsavan.calsavan.data.MyDBHandler;
import it.calsavan.calsavan.data.User;

import java.io.IOException;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Scarica dati da server
 */
public class GetDataPost extends AsyncTask<String, Void, JSONObject> {
    protected Activity CurrentActivity;
    protected ProgressDialog pDialog;
    protected IGetDataResponse delegate;
    protected String URL;
    protected List<NameValuePair> parameters;
    protected String errorMessage;

    /**
     * The fields are protected so that a subclass's GetResponse can read the URL, parameters and
     * activity.
     */
    public GetDataPost(Activity activity, String url,  List<NameValuePair> params, IGetDataResponse callback){
        CurrentActivity = activity;
        URL = url;
        parameters = params;
        delegate = callback;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        pDialog = new ProgressDialog(CurrentActivity);
        pDialog.setMessage("Processing Request...");
        pDialog.setIndeterminate(false);
        pDialog.setCancelable(false);
        pDialog.show();
    }

    @Override
    protected JSONObject doInBackground(String... params) {
        JSONObject json = null;
        try {

            if (!HelperClass.IsConnected(CurrentActivity)) {
                throw new Exception(CurrentActivity.getApplicationContext().getResources().getString(R.string.not_connected));
            }

            HttpResponse resp = GetResponse();

            // A 404 yields the status reason phrase as the error, and a 500 is parsed as JSON so a
            // server exception message can be shown; other statuses reach the parsing step below.
            if (resp.getStatusLine().getStatusCode() == HttpStatus.SC_NOT_FOUND){
                // not found
                throw new Exception(resp.getStatusLine().getReasonPhrase());
            }else if (resp.getStatusLine().getStatusCode() == HttpStatus.SC_INTERNAL_SERVER_ERROR){
                // Internal server error
                JSONObject jsonResponse = new JSONObject(EntityUtils.toString(resp.getEntity()));
                if (jsonResponse.has("ExceptionType")){
                    throw new Exception(jsonResponse.getString("ExceptionMessage"));
                }else throw new Exception("INTERNAL SERVER ERROR");
            }

            HttpEntity entity = resp.getEntity();
            if (entity != null) {
                // A body that is a JSON array or plain text fails here and is reported through
                // errorMessage rather than Success.
                json = new JSONObject(EntityUtils.toString(entity));
            }

        }catch (Exception ex){
            errorMessage = HelperClass.GetErrorMessage(ex);
        }
        return json;
    }

    protected HttpResponse GetResponse() throws IOException{
        //------- Verifica se loggato --------------------
        MyDBHandler db = new MyDBHandler(CurrentActivity);
        User user = db.GetCurrentUser();
        //------------------------------------------------

        HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost(URL);

        // The header value is the fixed prefix "authorization:" followed by the stored user's
        // mail, and it is left out when no user is stored.
        if (user != null)
            httppost.setHeader(new BasicHeader("Authorization","authorization:" + user.getMail() ));
        // Post Data
        UrlEncodedFormEntity encodedFormEntity = new UrlEncodedFormEntity(parameters, HTTP.UTF_8);

        // Set Encoded data to HTTPPost
        httppost.setEntity(encodedFormEntity);
        return httpclient.execute(httppost);
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        super.onPostExecute(result);
        // onPreExecute always creates pDialog in this class, so no null check is needed, unlike
        // GetDataArray in silent mode.
        pDialog.dismiss();
        if (errorMessage == null){
            delegate.Success(result);
        }else{
            delegate.Error(errorMessage);
        }
    }
}
