/*
 * Lets the user choose one of nine licence categories. A click maps the button to a number from 0
 * to 8, loads the current user from the local database and asks for confirmation, showing the
 * button's label. Only after confirmation is the category sent to UpdateUserCategory. On server
 * success the user row is updated locally and the DownloadData activity is started. Server errors
 * and a missing local user are shown as error messages.
 */
package it.calsavan.calsavan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import it.calsavan.calsavan.data.MyDBHandler;
import it.calsavan.calsavan.data.User;
import it.calsavan.calsavan.utils.GetData;
import it.calsavan.calsavan.utils.HelperClass;
import it.calsavan.calsavan.utils.IGetDataResponse;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class ChooseLicenceActivity extends Activity implements View.OnClickListener {

    /**
     * The buttons with ids Category0 to Category8 map to category numbers 0 to 8 in onClick.
     */
    private Button Category0;
    private Button Category1;
    private Button Category2;
    private Button Category3;
    private Button Category4;
    private Button Category5;
    private Button Category6;
    private Button Category7;
    private Button Category8;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_choose_licence);

        //region Controls
        Category0 = (Button) findViewById(R.id.Category0);
        Category1 = (Button) findViewById(R.id.Category1);
        Category2 = (Button) findViewById(R.id.Category2);
        Category3 = (Button) findViewById(R.id.Category3);
        Category4 = (Button) findViewById(R.id.Category4);
        Category5 = (Button) findViewById(R.id.Category5);
        Category6 = (Button) findViewById(R.id.Category6);
        Category7 = (Button) findViewById(R.id.Category7);
        Category8 = (Button) findViewById(R.id.Category8);

        Category0.setOnClickListener(this);
        Category1.setOnClickListener(this);
        Category2.setOnClickListener(this);
        Category3.setOnClickListener(this);
        Category4.setOnClickListener(this);
        Category5.setOnClickListener(this);
        Category6.setOnClickListener(this);
        Category7.setOnClickListener(this);
        Category8.setOnClickListener(this);
        //endregion
    }

    @Override
    public void onClick(View v) {

        // The default of 1 applies only to a view id not in the switch; all nine registered
        // buttons have a case.
        int category = 1;
        Button btn;

        switch (v.getId()) {
            case R.id.Category0 : category = 0; break;
            case R.id.Category1 : category = 1; break;
            case R.id.Category2 : category = 2; break;
            case R.id.Category3 : category = 3; break;
            case R.id.Category4 : category = 4; break;
            case R.id.Category5 : category = 5; break;
            case R.id.Category6 : category = 6; break;
            case R.id.Category7 : category = 7; break;
            case R.id.Category8 : category = 8; break;
        }

        // The dialog is shown only when a current user exists; without one the choice ends with an
        // error message.
        MyDBHandler controller = new MyDBHandler(this, null, null, 1);
        final User user = controller.GetCurrentUser();

        if (user == null) {
            HelperClass.ShowErrorMessage(this, getString(R.string.label_no_user_found));
        }
        else {
            // Sets the category only on this in-memory user, and only so the dialog callback can
            // read it back. Nothing is saved until the server confirms.
            user.setCategory(category);


            // Only the nine buttons have this listener, so v is always a Button here.
            btn = (Button)v;

            AlertDialog.Builder alert = new AlertDialog.Builder(this);

            alert.setTitle(getString(R.string.label_choose_licence));
            // The confirmation text is a format string that receives the clicked button's label.
            alert.setMessage(String.format(getString(R.string.label_confirm_choose_licence), btn.getText()));
            alert.setPositiveButton(getString(R.string.label_proceed), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    updateUserCategory(user.getCategory());
                }
            });


            // Cancelling does nothing; the in-memory user is dropped, and neither the database nor
            // the server changes.
            alert.setNegativeButton(R.string.label_undo, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            });

            alert.create().show();
        }
    }

    /**
     * Reloads the current user from the database instead of using the dialog's copy. It sends the
     * category as a decimal string and writes the local row only in Success, so the local and
     * server values change together. The controller and user are final because the anonymous
     * callback uses them.
     */
    private void updateUserCategory(final int category) {
        final MyDBHandler controller = new MyDBHandler(this, null, null, 1);
        final User user = controller.GetCurrentUser();

        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("category", String.valueOf(category)));
        Activity activity = this;

        GetData setCategory = new GetData(this, HelperClass.WebSiteApi + "UpdateUserCategory", params,
            new IGetDataResponse() {
                @Override
                public void Success(JSONObject json) {
                    user.setCategory(category);
                    controller.UpdateUser(user);

                    // Opens the download screen by an implicit intent on its action string; this
                    // activity is not finished, so it stays on the back stack.
                    Intent i = new Intent("android.intent.action.DownloadData");
                    startActivity(i);

                }

                @Override
                public void Error(String message) {
                    HelperClass.ShowErrorMessage(activity, message);
                }
            });
        setCategory.execute();
    }

}
