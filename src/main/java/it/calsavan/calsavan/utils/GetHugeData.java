/*
 * Streams a large JSON reply from an HTTP GET straight into a caller-supplied operation instead of
 * loading it into memory. doInBackground builds the URL, sends the request and wraps the body in a
 * JsonReader. It passes that reader to operationDelegate.Execute, which consumes the stream on the
 * background thread, and closes the reader in finally if it was opened. The outcome travels to
 * onPostExecute in an AsyncResponse, whose ErrorMessage decides between the delegate's Error and
 * Success.
 */
package it.calsavan.calsavan.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.JsonReader;

import it.calsavan.calsavan.R;
import it.calsavan.calsavan.data.MyDBHandler;
import it.calsavan.calsavan.data.User;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;

public class GetHugeData extends AsyncTask<String, Void, AsyncResponse> {
    private Activity CurrentActivity;
    private ProgressDialog pDialog;
    private IGetDataResponseValue delegate;
    private String URL;
    private List<NameValuePair> parameters;

    private IGetDataOperation operationDelegate;

    /**
     * Text shown in the progress dialog while the download and processing run.
     */
    private String title;
    public GetHugeData(Activity activity, String title, String url,  List<NameValuePair> params, IGetDataOperation operation, IGetDataResponseValue callback){
        CurrentActivity = activity;
        URL = url;
        parameters = params;
        delegate = callback;
        this.operationDelegate  = operation;
        this.title = title;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        pDialog = new ProgressDialog(CurrentActivity);
        pDialog.setMessage(title);
        pDialog.setIndeterminate(false);
        pDialog.setCancelable(false);
        pDialog.show();
    }

    @Override
    protected AsyncResponse doInBackground(String... params) {
        // A fresh AsyncResponse starts with an empty ErrorMessage, meaning success unless a step
        // below sets it.
        AsyncResponse retVal = new AsyncResponse();

        JsonReader reader = null;
        try {

            if (!HelperClass.IsConnected(CurrentActivity)) {
                throw new Exception(CurrentActivity.getApplicationContext().getResources().getString(R.string.not_connected));
            }

            //------- Verifica se loggato --------------------
            MyDBHandler db = new MyDBHandler(CurrentActivity);
            User user = db.GetCurrentUser();
            //------------------------------------------------
            if (parameters.size() > 0) {
                if (!URL.endsWith("?"))
                    URL += "?";

                URL += URLEncodedUtils.format(parameters, "utf-8");
            }

            HttpGet httpGet = new HttpGet(URL);
            if (user != null){
                httpGet.setHeader(new BasicHeader("Authorization", "authorization:" + user.getMail()));
            }
            HttpClient httpclient = new DefaultHttpClient();

            HttpResponse resp = httpclient.execute(httpGet);
            // An error answer is reported like the other requests' and never reaches the operation.
            HelperClass.ManageHttpResponse(resp);
            // The reader wraps the live response stream, so Execute must finish reading before the
            // finally block closes it.
            reader = new JsonReader(new InputStreamReader(resp.getEntity().getContent()));

            operationDelegate.Execute(reader);


        }catch (Exception ex){
            retVal.ErrorMessage = HelperClass.GetErrorMessage(ex);
        }finally {
            // A failure while closing overwrites any earlier error text and marks an otherwise
            // successful run as failed.
            try {
                if (reader != null)
                    reader.close();
            } catch (IOException ex) {
                retVal.ErrorMessage = HelperClass.GetErrorMessage(ex);
            }
        }
        return retVal;
    }

    @Override
    protected void onPostExecute(AsyncResponse result) {
        super.onPostExecute(result);
        pDialog.dismiss();
        if (result.HasError()) {
            delegate.Error(result.ErrorMessage);
        }
        else {
            delegate.Success(result.RecordCount);
        }
    }
}
