/*
 * Picks the first screen based on whether the local database already holds questions. onCreate
 * counts them once and, if any exist, hides the login button. onClick then sends Start to the main
 * screen, or to registration when there are none, and sends the login button to the login screen.
 */
package it.calsavan.calsavan;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import it.calsavan.calsavan.data.MyDBHandler;

public class StartActivity extends Activity implements View.OnClickListener{

    private Button start;
    private Button login;
    private boolean alreadyLoaded;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_start);

        MyDBHandler dbHandler = new MyDBHandler(this);
        alreadyLoaded = dbHandler.GetCountQuestions() > 0;

        start = (Button) findViewById(R.id.Start);
        start.setOnClickListener(this);

        login = (Button) findViewById(R.id.StartLogin);
        login.setOnClickListener(this);

        if(alreadyLoaded){
            // INVISIBLE keeps the button's space in the layout, unlike GONE.
            login.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.Start){
            if(alreadyLoaded) {
                Intent intent = new Intent("android.intent.action.Main");
                // NEW_TASK with CLEAR_TASK replaces the whole task, so pressing back on the main
                // screen does not return here.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            } else {
                Intent intent = new Intent("android.intent.action.Register");
                startActivity(intent);
            }
        } else if(v.getId() == R.id.StartLogin){
            Intent intent = new Intent("android.intent.action.Login");
            startActivity(intent);
        }
    }
}
