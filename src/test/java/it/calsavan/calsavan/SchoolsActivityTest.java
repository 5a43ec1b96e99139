/*
 * Tests the map of nearby driving schools. Before each test, the location manager reports a fixed
 * position in Milan. markers() opens the screen, waits for the school lookup and returns the map
 * container's first child, whose children are the markers. The tests cover a known position, no
 * known position, and no network.
 */
package it.calsavan.calsavan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class SchoolsActivityTest extends AppCase {

    /** The device's last known position, near the Duomo of Milan. */
    @Before
    public void locateInMilan() {
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Uses whichever provider the manager picks for an empty Criteria, so that a lookup
        // through the same call finds this location.
        Location here = new Location(locations.getBestProvider(new Criteria(), false));
        here.setLatitude(45.4642);
        here.setLongitude(9.19);
        // simulateLocation also records the position as the last known location.
        shadowOf(locations).simulateLocation(here);
    }

    private LinearLayout markers() {
        SchoolsActivity schools = Robolectric.setupActivity(SchoolsActivity.class);
        idle();
        return (LinearLayout) ((FrameLayout) schools.findViewById(R.id.MapContent)).getChildAt(0);
    }

    @Test
    public void theSchoolsNearbyAreMarkedAndTheirInfoWindowDialsThem() {
        LinearLayout markers = markers();
        assertEquals(2, markers.getChildCount());
        assertEquals("Autoscuola Stella\nVia Vigevano 12, Milano 20144, Milano",
                ((TextView) markers.getChildAt(0)).getText().toString());

        // Clicking the second marker dials the school's number with ACTION_DIAL, which only opens
        // the dialer.
        markers.getChildAt(1).performClick();
        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:02 7654321", dial.getData().toString());
    }

    @Test
    public void withNoKnownPositionTheMapOpensWithoutSchools() {
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Clearing the last known location leaves no centre to search around.
        shadowOf(locations).setLastKnownLocation(locations.getBestProvider(new Criteria(), false), null);
        assertEquals(0, markers().getChildCount());
    }

    @Test
    public void offlineTheMapHasNoSchools() {
        // With no network the lookup fails, but the map still opens, empty.
        goOffline();
        assertEquals(0, markers().getChildCount());
    }
}
