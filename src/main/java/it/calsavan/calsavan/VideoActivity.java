/*
 * Inflates the video layout and shows the launching intent's vimeoId extra as the title text; if
 * the extra is absent, getStringExtra returns null and the title shows empty.
 */
package it.calsavan.calsavan;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.TextView;

public class VideoActivity extends Activity implements View.OnClickListener {

    private WebView webView;
    private TextView title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_video);

        title = (TextView) findViewById(R.id.Title);
        title.setText(getIntent().getStringExtra("vimeoId"));
    }

    @Override
    public void onClick(View v) {

    }
}
