/*
 * Logs the user in against the CheckUser service and prepares local data before moving on to
 * licence selection. Once the server accepts the mail and password, a success dialog is shown, and
 * its button calls loginCallback. loginCallback empties the local database, stores the returned
 * user, then downloads the user logo and the driving-school logo when either is named but not yet
 * on disk. The chain ends in openChooseLicence, and any failure along it empties the database
 * again so no half-stored login remains.
 */
package it.calsavan.calsavan;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import it.calsavan.calsavan.data.MyDBHandler;
import it.calsavan.calsavan.data.User;
import it.calsavan.calsavan.utils.GetData;
import it.calsavan.calsavan.utils.GetImage;
import it.calsavan.calsavan.utils.HelperClass;
import it.calsavan.calsavan.utils.IGetDataResponse;
import it.calsavan.calsavan.utils.IGetImageResponse;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class LoginActivity extends Activity implements OnClickListener{

	EditText mail;
	EditText password;
	Button login;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_login); 
		
		mail=(EditText) findViewById(R.id.LoginMail);
		password=(EditText) findViewById(R.id.LoginPassword);
		login=(Button) findViewById(R.id.LoginButton);
		
		login.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
	
		if (v.getId() == R.id.LoginButton)
		{
			if (!HelperClass.IsConnected(this))
				Toast.makeText(this, "Nessuna connessione a internet. Connttersi e riprovare.", Toast.LENGTH_LONG).show();
			else
			{
				String mailValue=mail.getText().toString();
				String passwordValue=password.getText().toString();
				
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				// The mail is sent under the key userName.
				params.add(new BasicNameValuePair("userName", mailValue));
				params.add(new BasicNameValuePair("password", passwordValue));
				
				final Activity activity = this;
				
				GetData operation = new GetData(this, 
						HelperClass.WebSiteApi + "CheckUser", params,
						new IGetDataResponse() {
					@Override
					public void Success(final JSONObject result) {
						
							DialogInterface.OnClickListener callback = new DialogInterface.OnClickListener() 
							{
								@Override
								public void onClick(DialogInterface dialog, int which) 
								{
									// Local setup waits until the user dismisses the success
									// dialog.
									loginCallback(result);
								}
							};
							
							HelperClass.ShowSuccessMessage(activity, "Complimenti!!!\r\nSei entrato in CalsaVan",callback);
					}
					
					@Override
					public void Error(String message) {
						HelperClass.ShowErrorMessage(activity, message);
					}
				});
				operation.execute();
			}
		}
	}
	
	private void loginCallback(final JSONObject json) 
	{
		final MyDBHandler dbHandler =new MyDBHandler(this);	
		// Cleared first so data left by a previous account cannot mix with the new user's rows.
		dbHandler.EmptyDatabase();
		
		try
		{
			final User user=HelperClass.AddUser(json,dbHandler);
			
			// An empty logo name means there is nothing to fetch, and a name already on disk is
			// reused.
			if (!"".equals(user.getLogo()) && !HelperClass.ExistsFile(user.getLogo()))
			{
				Activity activity=this;
	
				GetImage operation = new GetImage(this,user.getLogo(), new IGetImageResponse() {
					@Override
					public void Success(Boolean result) {
						// A false result counts as failure just like Error and undoes the stored
						// user.
						if (result)
							userLogoCallback(user);
						else
						{
							dbHandler.EmptyDatabase();
							HelperClass.ShowErrorMessage(activity, "Impossibile scaricare il logo utente. Riprovare per favore.");
						}
					}
	
					@Override
					public void Error(String message) {
						dbHandler.EmptyDatabase();
						HelperClass.ShowErrorMessage(activity, message);
					}}
						);
				operation.execute();
			}
			else if (!"".equals(user.getSchoolLogo()) && !HelperClass.ExistsFile(user.getSchoolLogo()))
			{
				userLogoCallback(user);
			}
			else
				openChooseLicence();
			
		}catch(Exception ex)
		{
			// Covers AddUser failing on the returned JSON as well as errors raised before a
			// download starts.
			dbHandler.EmptyDatabase();
			HelperClass.ShowErrorMessage( this, ex.getMessage());
		}
	}

	private void userLogoCallback(final User user) {
		
		final MyDBHandler dbHandler =new MyDBHandler(this);	
		try{
			// Same rule as for the user logo: fetch only when the logo is named and absent from
			// disk.
			if (!"".equals(user.getSchoolLogo()) && !HelperClass.ExistsFile(user.getSchoolLogo()))
			{
						Activity activity=this;

						GetImage operation = new GetImage(this,user.getSchoolLogo(), new IGetImageResponse() 
						{

							@Override
							public void Success(Boolean result) {
								if (result)
									openChooseLicence();
								else
								{
									dbHandler.EmptyDatabase();
									HelperClass.ShowErrorMessage(activity, "Impossibile scaricare il logo della scuolaguida");
								}
							}

							@Override
							public void Error(String message) {
								dbHandler.EmptyDatabase();
								HelperClass.ShowErrorMessage(activity, message);
							}

						});
							
						operation.execute();
			}
			else
				openChooseLicence();
		}catch(Exception ex)
		{
			dbHandler.EmptyDatabase();
			HelperClass.ShowErrorMessage( this, ex.getMessage());
		}
	}
	
	private void openChooseLicence()
	{
		Intent intent = new Intent("android.intent.action.ChooseLicence");
		// A new task with the old one cleared, so Back from licence selection does not return to
		// the login form.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
	}
}
