/*
 * Registers a user: it validates mail and password, then posts mail, province and password to the
 * web API's PostUser endpoint. A success dialog's callback resets the local database, stores the
 * returned user and downloads the user logo and then the school logo if they are not on disk. It
 * then opens the licence chooser as a fresh task. If any step after the post fails, the local
 * database is emptied again and an error is shown, so a partly stored login is removed.
 */
package it.calsavan.calsavan;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import it.calsavan.calsavan.data.MyDBHandler;
import it.calsavan.calsavan.data.User;
import it.calsavan.calsavan.utils.GetDataPost;
import it.calsavan.calsavan.utils.GetImage;
import it.calsavan.calsavan.utils.HelperClass;
import it.calsavan.calsavan.utils.IGetDataResponse;
import it.calsavan.calsavan.utils.IGetImageResponse;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends Activity implements View.OnClickListener{
    /**
     * The fields are bound in onCreate, and only the Register button gets this activity as its
     * click listener.
     */
    EditText mail;
    EditText password;
    EditText province;
    Button register;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_register);

        mail = (EditText) findViewById(R.id.Mail);
        province = (EditText) findViewById(R.id.Province);
        password = (EditText) findViewById(R.id.Password);
        register = (Button) findViewById(R.id.Register);
        register.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.Register){
            String mailValue = mail.getText().toString();
            String provinceValue = province.getText().toString();
            String passwordValue = password.getText().toString();
            boolean cancel = false;

            // Previous errors are cleared before revalidating; the province is never validated, so
            // its error is never touched.
            mail.setError(null);
            password.setError(null);
            // Both checks always run, so mail and password errors can show at the same time.
            if(!HelperClass.IsValidEmail(mailValue)){
                mail.setError(getResources().getString(R.string.validation_mail));
                cancel = true;
            }
            // A password needs at least 6 characters, e.g. "abc12" (5) is rejected.
            if(TextUtils.isEmpty(passwordValue) || passwordValue.length()<6){
                password.setError(getResources().getString(R.string.validation_password));
                cancel = true;
            }

            if (!cancel) {
                // The anonymous classes below need the activity, since this inside them refers to
                // the anonymous instance.
                final Activity activity = this;
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("Mail", mailValue));
                params.add(new BasicNameValuePair("ProvinceName", provinceValue));
                params.add(new BasicNameValuePair("Password", passwordValue));
                // The form fields sent are Mail, ProvinceName and Password; nothing is stored
                // until the server answers.
                GetDataPost post = new GetDataPost(this, HelperClass.WebSiteApi + "PostUser", params,
                        new IGetDataResponse() {
                            @Override
                            public void Success(final JSONObject result) {
                                // Login continues only from this dialog callback, so local storage
                                // starts after the user dismisses the message.
                                DialogInterface.OnClickListener callback = new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        // A missing "User" object throws, and the catch shows it
                                        // as an error message.
                                        loginCallback(result.getJSONObject("User"));
                                    }
                                    catch (Exception ex){
                                        HelperClass.ShowErrorMessage(activity, ex.getMessage());
                                    }
                                    }
                                };
                                try {
                                    // If MailDeliveryError is missing or not a boolean, a
                                    // JSONException is thrown; the warning is shown with its text
                                    // and the callback still leads to login.
                                    if (result.getBoolean("MailDeliveryError"))
                                        HelperClass.ShowWarningMessage(activity, "La registrazione è avvenuta ma la tua mail risulta non valida", callback);
                                    else
                                        HelperClass.ShowSuccessMessage(activity, "Complimenti!!!\r\nSei entrato in CalsaVan", callback);
                                } catch (JSONException ex) {
                                    HelperClass.ShowWarningMessage(activity, "La registrazione è avvenuta ma la tua mail risulta non valida. " + ex.getLocalizedMessage(), callback);
                                }
                            }

                            @Override
                            public void Error(String message) {
                                // A failed request only shows the message; the local database is
                                // not touched.
                                HelperClass.ShowErrorMessage(activity, message);
                            }
                        });
                post.execute();
            }
        }
    }

    private void loginCallback(JSONObject jsonObject){
        final MyDBHandler db = new MyDBHandler(this);
        // The database is emptied before the user is added, so only the newly registered user
        // remains stored.
        db.EmptyDatabase();
        try {
            final User user = HelperClass.AddUser(jsonObject, db);
            // The user logo is downloaded only when the name is non-empty and no file for it
            // exists yet; after success the school-logo step follows.
            if(!("".equals(user.getLogo())) && ! HelperClass.ExistsFile(user.getLogo())){
                final Activity activity = this;
                GetImage getImage = new GetImage(this, user.getLogo(), new IGetImageResponse() {
                    @Override
                    public void Success(Boolean result) {
                        if(result)
                            userLogoCallback(user);
                        else{
                            // A failed download empties the database again so no half-finished
                            // login remains.
                            db.EmptyDatabase();
                            HelperClass.ShowErrorMessage(activity, "Impossibile scaricare il logo utente. Riprovare per favore.");
                        }
                    }

                    @Override
                    public void Error(String message) {
                        db.EmptyDatabase();
                        HelperClass.ShowErrorMessage(activity, message);
                    }
                });
                getImage.execute();
            }
            else {
                // If the user logo is not needed, the school-logo step runs only when that logo
                // still has to be fetched; otherwise the chooser opens directly.
                if (!("".equals(user.getSchoolLogo())) && ! HelperClass.ExistsFile(user.getSchoolLogo()))
                    userLogoCallback(user);
                else
                    this.openChooseLicence();
            }
        } catch (Exception ex){
            db.EmptyDatabase();
            HelperClass.ShowErrorMessage(this, ex.getMessage());
        }

    }

    /**
     * Second step of the chain: it checks the school logo the same way and opens the licence
     * chooser after a successful download or when none is needed.
     */
    private void userLogoCallback(User user){
        final MyDBHandler db = new MyDBHandler(this);
        try {
            if (!("".equals(user.getSchoolLogo())) && ! HelperClass.ExistsFile(user.getSchoolLogo())){
                final Activity activity = this;
                GetImage getImage = new GetImage(this, user.getSchoolLogo(), new IGetImageResponse() {
                    @Override
                    public void Success(Boolean result) {
                        if(result)
                            openChooseLicence();
                        else {
                            // A failed or errored download clears the stored user, as in the first
                            // step.
                            db.EmptyDatabase();
                            HelperClass.ShowErrorMessage(activity, "Impossibile scaricare il logo della scuolaguida");
                        }
                    }

                    @Override
                    public void Error(String message) {
                        db.EmptyDatabase();
                        HelperClass.ShowErrorMessage(activity, message);
                    }
                });
                getImage.execute();
            }
            else
                openChooseLicence();
        } catch (Exception ex){
            db.EmptyDatabase();
            HelperClass.ShowErrorMessage(this, ex.getMessage());
        }
    }

    private void openChooseLicence(){
        // The chooser is started through an implicit action string, and NEW_TASK with CLEAR_TASK
        // removes this screen from the back stack.
        Intent intent = new Intent("android.intent.action.ChooseLicence");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }
}
