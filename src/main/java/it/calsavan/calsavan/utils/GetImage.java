/*
 * Downloads one image from the web site image base plus a relative path, and saves it to the local
 * file that HelperClass maps that path to. The work runs on a background thread behind a progress
 * dialog naming the image. The result is true only when the whole stream was copied. Any failure
 * leaves it false and fills errorMessage, which onPostExecute uses to call the delegate's Error
 * instead of Success.
 */
package it.calsavan.calsavan.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import it.calsavan.calsavan.R;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class GetImage extends AsyncTask<String, Void, Boolean> {
    protected Activity CurrentActivity;
    protected ProgressDialog pDialog;
    protected IGetImageResponse delegate;
    protected String imagePath;
    protected String errorMessage;

    public GetImage(Activity activity, String imagePath, IGetImageResponse callback){
        CurrentActivity = activity;
        this.imagePath = imagePath;
        delegate = callback;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        pDialog = new ProgressDialog(CurrentActivity);
        pDialog.setMessage("Download immagine: " + imagePath);
        pDialog.setIndeterminate(false);
        pDialog.setCancelable(false);
        pDialog.show();
    }

    @Override
    protected Boolean doInBackground(String... params) {
        Boolean retVal = false;
        InputStream is = null;
        FileOutputStream fos = null;
        try {

            if (!HelperClass.IsConnected(CurrentActivity)) {
                throw new Exception(CurrentActivity.getApplicationContext().getResources().getString(R.string.not_connected));
            }

            // The remote address is plain concatenation, so imagePath must already carry any
            // separator and escaping the server expects.
            URL u = new URL(HelperClass.WebSiteImage + imagePath);
            is = u.openStream();

            DataInputStream dis = new DataInputStream(is);

            byte[] buffer = new byte[1024];
            int length;

            File localImage = HelperClass.GetImagePath(imagePath);

            fos = new FileOutputStream(localImage);
            // Copies in 1 KB chunks until read returns -1 at end of stream; e.g. a 1,500-byte
            // image is written as 1,024 and then 476 bytes.
            while ((length = dis.read(buffer))>0) {
                fos.write(buffer, 0, length);
            }

            fos.flush();
            fos.close();

            retVal = true;

        }catch (Exception ex){
            errorMessage = HelperClass.GetErrorMessage(ex);
        }finally {
            try {
                if (is != null)
                    is.close();
                if (fos != null)
                    fos.close();
            } catch (IOException ex) {
                // the image has been written or the error is already reported
            }
        }
        return retVal;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        pDialog.dismiss();
        if (errorMessage == null){
            delegate.Success(result);
        }else{
            delegate.Error(errorMessage);
        }
    }
}
