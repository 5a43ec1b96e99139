/*
 * Runs an HTTP GET off the UI thread and hands back the reply parsed as a JSON array. onPreExecute
 * can show a modal progress dialog. doInBackground checks connectivity, sends the request through
 * GetResponse and maps 404 and 500 replies to error text. onPostExecute closes the dialog and
 * calls exactly one of the delegate's Success or Error. The errorMessage field is the only channel
 * from the background step to the UI step and stays null on success. setSilentMode and setTitle
 * take effect only if called before execute.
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
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Scarica dati da server
 */
public class GetDataArray extends AsyncTask<String, Void, JSONArray> {
    protected Activity CurrentActivity;
    protected ProgressDialog pDialog;
    protected IGetDataArrayResponse delegate;
    protected String URL;
    protected List<NameValuePair> parameters;
    protected String errorMessage;

    /**
     * When true, no dialog is created, so pDialog stays null; onPostExecute checks for that before
     * dismissing.
     */
    protected boolean silentMode;
    protected String title;

    public GetDataArray(Activity activity, String url,  List<NameValuePair> params, IGetDataArrayResponse callback){
        CurrentActivity = activity;
        URL = url;
        parameters = params;
        delegate = callback;
        silentMode = false;

        title = "Processing Request...";
    }

    public void setSilentMode(boolean silentMode) {
        this.silentMode = silentMode;
    }

    public void setTitle(String title){
        this.title = title;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (!silentMode) {
            pDialog = new ProgressDialog(CurrentActivity);
            pDialog.setMessage(title);
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.show();
        }
    }

    @Override
    protected JSONArray doInBackground(String... params) {
        JSONArray json = null;
        try {

            // A missing connection is reported through the same error path as HTTP failures, using
            // the localized not_connected text.
            if (!HelperClass.IsConnected(CurrentActivity)) {
                throw new Exception(CurrentActivity.getApplicationContext().getResources().getString(R.string.not_connected));
            }

            HttpResponse resp = GetResponse();

            // Only 404 and 500 are handled as failures; any other status falls through, and its
            // body is parsed as a JSON array, which throws into the catch if the body is not one.
            if (resp.getStatusLine().getStatusCode() == HttpStatus.SC_NOT_FOUND){
                // not found
                throw new Exception(resp.getStatusLine().getReasonPhrase());
            }else if (resp.getStatusLine().getStatusCode() == HttpStatus.SC_INTERNAL_SERVER_ERROR){
                // Internal server error
                JSONObject jsonResponse = new JSONObject(EntityUtils.toString(resp.getEntity()));
                // A 500 body with ExceptionType is read as a structured server error, and its
                // ExceptionMessage becomes the error text; otherwise a fixed text is used. A
                // non-JSON body makes the JSONObject constructor throw, and that parse error
                // becomes the message instead.
                if (jsonResponse.has("ExceptionType")){
                    throw new Exception(jsonResponse.getString("ExceptionMessage"));
                }else throw new Exception("INTERNAL SERVER ERROR");
            }

            HttpEntity entity = resp.getEntity();
            // A reply with no entity leaves json null and sets no error, so Success receives null.
            if (entity != null) {
                json = new JSONArray(EntityUtils.toString(entity));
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

        if (!URL.endsWith("?"))
        URL += "?";
        URL += URLEncodedUtils.format(parameters, "UTF-8");

        HttpGet httpGet = new HttpGet(URL);
        if (user != null){
            httpGet.setHeader(new BasicHeader("Authorization", "authorization:" + user.getMail()));
        }

        return httpclient.execute(httpGet);
    }

    @Override
    protected void onPostExecute(JSONArray result) {
        super.onPostExecute(result);
        if (pDialog != null)
            pDialog.dismiss();
        if (errorMessage == null){
            delegate.Success(result);
        }else{
            delegate.Error(errorMessage);
        }
    }
}
