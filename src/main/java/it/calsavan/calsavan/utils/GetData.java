/*
 * Turns the POST request of GetDataPost into a GET by replacing only the request-building step, so
 * the connectivity check, progress dialog, status handling, JSON object parsing and callback all
 * come from the parent class.
 */
package it.calsavan.calsavan.utils;

import android.app.Activity;

import it.calsavan.calsavan.data.MyDBHandler;
import it.calsavan.calsavan.data.User;

import java.io.IOException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;

/**
 * Scarica dati da server
 */
public class GetData extends GetDataPost {

    public GetData(Activity activity, String url,  List<NameValuePair> params, IGetDataResponse callback){
       super(activity, url, params, callback);

    }

    @Override
    protected HttpResponse GetResponse() throws IOException {
        //------- Verifica se loggato --------------------
        MyDBHandler db = new MyDBHandler(CurrentActivity);
        User user = db.GetCurrentUser();
        //------------------------------------------------

        HttpClient httpclient = new DefaultHttpClient();

        if (!URL.endsWith("?"))
        URL += "?";

        URL += URLEncodedUtils.format(parameters, "UTF-8");
        HttpGet httpGet = new HttpGet(URL);
        // The Authorization header is added only when a current user is stored locally; otherwise
        // the request is sent without it.
        if (user != null){
            httpGet.setHeader(new BasicHeader("Authorization", "authorization:" + user.getMail()));
        }

        return httpclient.execute(httpGet);
    }

}
