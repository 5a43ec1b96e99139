/*
 * Tests the theory tab in the main screen's fragment. On first open it shows an intro note, and
 * Reload downloads the topics. A topic row opens its lessons, a lesson row loads a video into the
 * fragment's WebView, and Back returns to the topic list. The second test recreates the activity
 * during the download to check that the result still reaches the new instance.
 */
package it.calsavan.calsavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import it.calsavan.calsavan.fragment.TheoryFragment;

public class TheoryFragmentTest extends AppCase {

    private static String row(LinearLayout content, int index) {
        return ((TextView) content.getChildAt(index)).getText().toString();
    }

    @Test
    public void reloadBringsTopicsWhoseLessonsPlayTheirVideo() throws Exception {
        signIn("sara.esposito@example.it", "allieva1");
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        main.findViewById(R.id.Theory).performClick();
        idle();
        LinearLayout content = main.findViewById(R.id.Content);
        // Before any download, the list holds only a first-run message, and there is nothing to go
        // back to.
        assertTrue(row(content, 0).startsWith("Questa è la prima esecuzione della teoria"));
        assertEquals(View.GONE, main.findViewById(R.id.Back).getVisibility());

        // With no topics stored, Reload downloads without asking.
        main.findViewById(R.id.Reload).performClick();
        idle();
        assertEquals("Dati teoria caricati correttamente", ShadowToast.getTextOfLatestToast());
        // Three topic rows come back, each reading number then title.
        assertEquals(3, content.getChildCount());
        assertEquals("1 La strada", row(content, 0));

        content.getChildAt(0).performClick();
        // Inside a topic, the first row is the header in the form "number : title", followed by
        // the topic's lessons.
        assertEquals("1 : La strada", row(content, 0));
        assertEquals("Carreggiata e corsie", row(content, 1));
        content.getChildAt(1).performClick();
        TheoryFragment theory = (TheoryFragment) main.getSupportFragmentManager().findFragmentById(R.id.FragmentContent);
        // Reads the fragment's private field named webView, so renaming that field breaks this
        // test.
        WebView video = ReflectionHelpers.getField(theory, "webView");
        // Only the prefix is compared, because the URL continues with query parameters.
        assertTrue(shadowOf(video).getLastLoadedUrl().startsWith("http://player.vimeo.com/video/76979871?"));

        main.findViewById(R.id.Back).performClick();
        assertEquals("1 La strada", row(content, 0));
        // Opened again with its topics stored, the tab asks before downloading them anew.
        main.findViewById(R.id.General).performClick();
        main.findViewById(R.id.Theory).performClick();
        idle();
        main.findViewById(R.id.Reload).performClick();
        assertEquals("Vuoi aggiornare i dati di teoria ?", dialogText());
    }

    @Test
    public void turningTheScreenDuringTheDownloadKeepsTheAppRunning() throws Exception {
        signIn("sara.esposito@example.it", "allieva1");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.get().findViewById(R.id.Theory).performClick();
        idle();
        controller.get().findViewById(R.id.Reload).performClick();
        // recreate() replaces the activity while the request is pending. The success toast and the
        // three rows must still appear in the new instance.
        controller.recreate();
        assertEquals("Dati teoria caricati correttamente", ShadowToast.getTextOfLatestToast());
        assertEquals(3, ((LinearLayout) controller.get().findViewById(R.id.Content)).getChildCount());
    }
}
