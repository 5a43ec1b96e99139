/*
 * Shows schools near the device on a map and lets the user dial one. onCreate adds a MapFragment
 * and asks for the map asynchronously. onMapReady stores the map, centres it on the last known
 * position and, when online with a position, sends the coordinates to the SearchSchoolByPosition
 * endpoint. The Success callback passes the returned array to addMarkers, which records each
 * marker's school JSON in schoolMarkers. Tapping an info window looks that record up and opens the
 * dialer.
 */
package it.calsavan.calsavan;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import it.calsavan.calsavan.utils.GetDataArray;
import it.calsavan.calsavan.utils.HelperClass;
import it.calsavan.calsavan.utils.IGetDataArrayResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class SchoolsActivity extends Activity implements OnMapReadyCallback, GoogleMap.OnInfoWindowClickListener {

    /**
     * Assigned in onMapReady before the search starts, so addMarkers finds it set when results
     * arrive through the Success callback.
     */
    private GoogleMap map;
    /**
     * Links each marker added by addMarkers to the school record it came from, so
     * onInfoWindowClick can find the phone number. Created in onCreate, before the map is
     * requested.
     */
    private HashMap<Marker, JSONObject> schoolMarkers;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_schools);

        schoolMarkers = new HashMap<Marker, JSONObject>();

        MapFragment mapFragment = MapFragment.newInstance();
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.add(R.id.MapContent, mapFragment);
        fragmentTransaction.commit();

        mapFragment.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;

        final LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        Criteria criteria = new Criteria();
        // An empty Criteria sets no requirements, and false lets a disabled provider be chosen.
        // getLastKnownLocation returns only a cached fix, so location is null when none exists
        // yet.
        String provider = locationManager.getBestProvider(criteria, false);
        Location location = locationManager.getLastKnownLocation(provider);

        // Zoom level 10 centres the camera on the last known position. With no position yet the
        // map is neither centred nor searched.
        if (location != null) {
            CameraUpdate center = CameraUpdateFactory.newLatLngZoom(
                    new LatLng(location.getLatitude(),
                            location.getLongitude()),
                    10);

            googleMap.animateCamera(center);
        }
        googleMap.setMyLocationEnabled(true);

        map.setOnInfoWindowClickListener(this);

        // The search needs both a connection and a position; if either is missing, the map shows
        // no school markers.
        if(HelperClass.IsConnected(this) && location != null){
            List<NameValuePair> pairs = new ArrayList<NameValuePair>();
            // Coordinates are sent as decimal strings from String.valueOf; for example, a latitude
            // of 45.07 becomes "45.07".
            pairs.add(new BasicNameValuePair("latitude", String.valueOf(location.getLatitude())));
            pairs.add(new BasicNameValuePair("longitude", String.valueOf(location.getLongitude())));
            // Needed because inside the anonymous callback `this` is the callback, not the
            // activity the error message needs.
            final Activity activity = this;
            GetDataArray operation = new GetDataArray(this, HelperClass.WebSiteApi + "SearchSchoolByPosition", pairs, new IGetDataArrayResponse() {
                @Override
                public void Success(JSONArray result) {
                    addMarkers(result);
                }

                @Override
                public void Error(String error) {
                    HelperClass.ShowErrorMessage(activity, error);
                }
            });

            operation.setTitle("Ricerca scuoleguida sulla mappa");
            operation.execute();
        }
    }

    /**
     * Each element needs Latitude, Longitude, Name, Address, CityName, PostalCode and
     * ProvinceName; the snippet reads "Address, CityName PostalCode, ProvinceName". A missing
     * field throws inside the loop, so earlier schools keep their markers, later ones are skipped
     * and the message is shown once.
     */
    private void addMarkers(JSONArray schools) {
        try{
            for (int i = 0; i < schools.length(); i++) {
                JSONObject school = schools.getJSONObject(i);

                Marker marker = map.addMarker(new MarkerOptions()
                        .position(new LatLng(school.getDouble("Latitude"), school.getDouble("Longitude")))
                        .title(school.getString("Name"))
                        .snippet(school.getString("Address") + ", " + school.getString("CityName") + " " +
                                school.getString("PostalCode") + ", " + school.getString("ProvinceName")));

                schoolMarkers.put(marker, school);
            }
        }catch (Exception ex){
            HelperClass.ShowErrorMessage(this, ex.getMessage());
        }
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        if(schoolMarkers.containsKey(marker)) {
            try {
                JSONObject school = schoolMarkers.get(marker);
                Intent i = new Intent(Intent.ACTION_DIAL);
                // ACTION_DIAL opens the dialer with the number filled in but does not place the
                // call; a record without Phone throws, and its message is shown instead.
                i.setData(Uri.parse("tel:" + school.getString("Phone")));
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            } catch (Exception ex) {
                HelperClass.ShowErrorMessage(this, ex.getMessage());
            }
        }
    }
}
