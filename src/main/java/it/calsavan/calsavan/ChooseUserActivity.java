/*
 * Lets the user pick a chat partner, either by name search or from the current tutor list, and
 * returns the choice to the activity that started it. Both lookups send a request through
 * GetDataArray and hand the returned JSON array to loadUsers. loadUsers rebuilds the result list
 * as clickable cards, each tagged with its user's JSON object. A card click turns that object into
 * a User through HelperClass and finishes with RESULT_OK and the user id, while Back finishes with
 * RESULT_CANCELED.
 */
package it.calsavan.calsavan;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.calsavan.calsavan.data.User;
import it.calsavan.calsavan.utils.GetDataArray;
import it.calsavan.calsavan.utils.HelperClass;
import it.calsavan.calsavan.utils.IGetDataArrayResponse;
import it.calsavan.calsavan.utils.IStartChatResponse;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class ChooseUserActivity  extends Activity implements OnClickListener{

	private Button showTutor;
	private TextView searchText ;
	private ImageButton search;
	private LinearLayout resultList;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_choose_user);

		showTutor=(Button) findViewById(R.id.ShowTutor);
		resultList=(LinearLayout) findViewById(R.id.ResultList);
		searchText=(TextView) findViewById(R.id.SearchText);
		search=(ImageButton) findViewById(R.id.Search);

		// Result cards get this same listener in loadUsers, so onClick serves both the fixed
		// buttons and the cards built at run time.
		search.setOnClickListener(this);
		showTutor.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		if (v.getId()==R.id.Search)
			this.searchUser();
		else if  (v.getId()==R.id.ShowTutor)
			this.showTutor();
		else if ( v instanceof LinearLayout)
		{
			try{
				HelperClass.StartUserChatFromJson(this, (JSONObject)v.getTag(),new IStartChatResponse(){

					@Override
					public void Start(User userTo) {
						StartUserChat(userTo);
					}
				});
			}
			catch(Exception ex)
			{
				HelperClass.ShowErrorMessage(this, "Errore selezione utente: "+ex.getMessage());
			}
		}
	}

	@Override
	public void onBackPressed() {
		Intent returnIntent = new Intent();
		setResult(RESULT_CANCELED, returnIntent);        
		finish();
	}

	private void searchUser()
	{
		// At least three characters are needed: "Ma" only shows a warning, while "Mar" is sent as
		// matchText to SearchUser.
		if (searchText.getText().length()<3)
			HelperClass.ShowWarningMessage(this, "Inserire almeno tre lettere per avviare la ricerca");
		else
		{
			Activity activity=this;
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("matchText", searchText.getText().toString()));
			GetDataArray operation = new GetDataArray(this, 
					HelperClass.WebSiteApi + "SearchUser", params,
					new IGetDataArrayResponse() {
				@Override
				public void Success(JSONArray result) {
					loadUsers(result);
				};

				@Override
				public void Error(String message) {
					HelperClass.ShowErrorMessage(activity, message);
				}
			});
			operation.execute();
		}
	}

	private void showTutor()
	{
		Activity activity=this;
		// GetCurrentTutors takes no parameters, so this list stays empty.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		GetDataArray operation = new GetDataArray(this, 
				HelperClass.WebSiteApi + "GetCurrentTutors", params,
				new IGetDataArrayResponse() {
			@Override
			public void Success(JSONArray result) {
				loadUsers(result);
			};

			@Override
			public void Error(String message) {
				HelperClass.ShowErrorMessage(activity, message);
			}
		});
		operation.execute();
	}

	private void loadUsers(JSONArray userList)
	{
		// Old cards are removed first, so each search or tutor request replaces the previous
		// results rather than adding to them.
		resultList.removeAllViews();

		try
		{
			for (int i = 0; i < userList.length(); i++) 
			{
				JSONObject user=userList.getJSONObject(i);

				LinearLayout userContent=new LinearLayout(getApplicationContext());
				userContent.setOrientation(LinearLayout.VERTICAL);
				userContent.setTag(user);
				// setBackground exists only from Jelly Bean on, so older devices use the
				// deprecated setBackgroundDrawable.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
					userContent.setBackgroundDrawable( getResources().getDrawable(R.drawable.gray_text_background));
				else
					userContent.setBackground( getResources().getDrawable(R.drawable.gray_text_background));

				TextView textUser=new TextView(getApplicationContext());
				textUser.setText(user.getString("CompleteName"));
				textUser.setTextAppearance(getApplicationContext(), R.style.Base_TextAppearance_AppCompat_Large);
				textUser.setTextColor(getResources().getColor(R.color.fg_gray));
				userContent.addView(textUser);

				TextView textSchool=new TextView(getApplicationContext());
				// Each element must carry CompleteName and a DrivingSchool object with Name. A
				// missing key throws and the loop stops, and cards already added stay on screen
				// above the error message.
				textSchool.setText(user.getJSONObject("DrivingSchool").getString("Name"));
				textSchool.setTextColor(getResources().getColor(R.color.fg_gray));
				userContent.addView(textSchool);

				userContent.setOnClickListener(this);
				userContent.setPadding(20, 20, 20, 20);

				// Full width with a 20-pixel bottom margin so stacked cards stay visibly apart.
				LinearLayout.LayoutParams userContentParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
				userContentParams.setMargins(0, 0, 0, 20);
				userContent.setLayoutParams(userContentParams);

				resultList.addView(userContent);
			}
		}
		catch(Exception ex)
		{
			HelperClass.ShowErrorMessage(this, ex.getMessage());
		}
	}

	private void StartUserChat(User user)
	{
		Intent returnIntent = new Intent();
		// The caller reads this userId extra from the result intent.
		returnIntent.putExtra("userId",user.getId());
		setResult(RESULT_OK, returnIntent);        
		finish();
	}
}
