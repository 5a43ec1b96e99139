/*
 * Checks that the custom Video action resolves to VideoActivity and that the activity shows its
 * vimeoId extra as the title.
 */
package it.calsavan.calsavan;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VideoActivityTest {

    @Test
    public void titleShowsTheVimeoIdExtra() {
        Intent intent = new Intent("android.intent.action.Video").putExtra("vimeoId", "76979871");
        // Resolution fails if the manifest declares no activity for this action.
        assertEquals(VideoActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(intent, 0).activityInfo.name);

        VideoActivity video = Robolectric.buildActivity(VideoActivity.class, intent).setup().get();
        assertEquals("76979871", ((TextView) video.findViewById(R.id.Title)).getText().toString());
    }
}
