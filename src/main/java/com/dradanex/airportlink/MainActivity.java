package com.dradanex.airportlink;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.FindCallback;
import com.parse.Parse;
import com.parse.ParseAnalytics;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * Main screen: it shows the nearest station found by location, and it checks the origin and
 * destination typed by the user before it opens showTime.
 */
public class MainActivity extends ActionBarActivity {

  //parse database
  ParseQuery<ParseObject> query;

  // USER ORIGIN AND DESTINATION
  InstantAutoComplete origin, destination;

  //STATION
  String[] STATION;

  //ADAPTER OF ALL STATIONS
  ArrayAdapter<String> stations;

  // Table & Database: stationID - station name,
  final Hashtable hashTableStationID = new Hashtable(8);

  String DATABASENAME = "testData";

  //STORE POSSIBLE HOUR
  ArrayList possibleHour = new ArrayList();

  // GPS
  LocationManager mLocationManager;
  /**
   * These hold the fix captured in getNearestStation. The map link reads them when it is clicked,
   * so a later lookup changes the start point it uses.
   */
  double currentLat, currentLong;
  GPSTracker gpsTracker;
  // SET ONCE THE LOCATION SETTINGS HAVE BEEN OPENED
  boolean locationSettingsOpened;
  TextView nearStationView;

  // RADIUS TO FIND NEAREST STATION (UNIT KM)
  private static int RADIUS = 5;

  // NEAREST STATION NAME
  Object nearestStation;
  int nearestStationID;

  // STATION'S LATITUDE & LONGGITUDE
  private double latStation[] = {13.756670, 13.755109, 13.751023, 13.742955, 13.737952, 13.732829, 13.727736, 13.698471};
  /**
   * Both arrays are indexed by stationID, the same index as hashTableStationID. Entry i here must
   * describe R.array.station[i].
   */
  private double longStation[] = {100.535278, 100.541992, 100.561188, 100.600400, 100.645386, 100.691517, 100.748643, 100.752378};

  // TIME FOR THE APP TO RETURN SCHEDULE
  int hour;
  int minute;
  int second;
  String date;
  int day;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);

    // initialize Parse
    Parse.initialize(this, "YOUR_PARSE_APPLICATION_ID", "YOUR_PARSE_CLIENT_KEY");
    ParseAnalytics.trackAppOpened(getIntent());
    Map<String, String> dimensions = new HashMap<>();
    dimensions.put("category", "politics");
    ParseAnalytics.trackEvent("open", dimensions);

    // GET ALL THE AVAILABLE STATIONS
    String[] STATIONS = getResources().getStringArray(R.array.station);
    nearStationView = findViewById(R.id.nearStationTextView);

    // WARN IF NO INTERNET CONNECTION
    if (!isOnline()) {
      Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_connection), Toast.LENGTH_LONG).show();
    }

    // Initilize hashTable
    for(int i=0; i<8;i++){
      // Keys are boxed Integers 0..7, so lookups must pass an int or Integer. R.array.station
      // needs at least 8 entries or this loop throws.
      hashTableStationID.put(i, STATIONS[i]);
    }

    // GET NEAREST STATION
    getNearestStation(hashTableStationID);

    // GET ORIGIN TEXT VIEW
    STATION = getResources().getStringArray(R.array.station);
    // The same array feeds the suggestions and checkValidity, so a station is accepted only when
    // typed exactly as listed.
    origin = findViewById(R.id.originTextView);
    origin.setText("");
    stations = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, STATION);
    origin.setAdapter(stations);

    // GET DESTINATION TEXT VIEW
    destination = findViewById(R.id.destinationTextView);
    destination.setText("");
    destination.setAdapter(stations);

    // HIDE SOFT KEYBOARD ON EDITOR ACTION
    destination.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent keyEvent) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        // Returning false leaves the editor action's default handling in place after the keyboard
        // is hidden.
        return false;
      }
    });

  }

  // CHECK USER INTERNET CONNECTION
  public boolean isOnline() {
    ConnectivityManager cm =
            (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    // A null network info means there is no active network, which counts as offline.
    return cm.getActiveNetworkInfo() != null &&
            cm.getActiveNetworkInfo().isConnectedOrConnecting();
  }

  // GET NEAREST STATION
  private void getNearestStation(final Hashtable hashTableStationID) {
    // GPS
    gpsTracker = new GPSTracker(this);
    // CHECK IF GPS ENABLE
    if (gpsTracker.canGetLocation()) {
      // The coordinates are read before the query is sent and are reused later by the map link.
      currentLat = gpsTracker.getLatitude();
      currentLong = gpsTracker.getLongitude();
      ParseGeoPoint currentLocation = new ParseGeoPoint(currentLat, currentLong);
      ParseQuery<ParseObject> q = ParseQuery.getQuery("StationGeoCo");
      // RADIUS is in kilometres. With no station within 5 km, the result is empty and the
      // no_station text is shown.
      q.whereWithinKilometers("coordinate", currentLocation, RADIUS);
      //FIND A NEAREST STATION
      q.findInBackground(new FindCallback<ParseObject>() {
        @Override
        public void done(List<ParseObject> parseObjects, ParseException e) {
          if (e == null) {
            if (parseObjects.size() > 0) {
              // The first result is taken as the nearest station.
              ParseObject nearestStationObj = parseObjects.get(0);
              // The cast requires stationID to be stored as an integer. The value indexes both the
              // Hashtable and latStation/longStation, so it must be 0..7.
              nearestStationID = (Integer) nearestStationObj.get("stationID");
              //GET AN OBJECT OF THE NEAREST STATION
              nearestStation = hashTableStationID.get(nearestStationID);
              //SHOW THAT STATION NAME TO THE USER
              nearStationView.setText(getResources().getString(R.string.nearest_station) + String.valueOf(nearestStation));
              // ALLOW THE USER TO CLICK TO SEE WHICH WAY IS FASTEST TO REACH THAT STATION
              // USING GOOGLE MAP APP
              nearStationView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                  // The directions request goes from the current fix to the station. For example,
                  // station 0 as the destination gives daddr=13.75667,100.535278.
                  Intent intent = new Intent(Intent.ACTION_VIEW,
                          Uri.parse("http://maps.google.com/maps?saddr=" + String.valueOf(currentLat) + "," + String.valueOf(currentLong) + "&daddr=" + String.valueOf(latStation[nearestStationID]) + "," + String.valueOf(longStation[nearestStationID])));
                  startActivity(intent);
                }
              });
            } else {
              //IF THERE'S NO STATIONS TO BE FOUND IN THAT RADIUS
              nearStationView.setText(getResources().getString(R.string.no_station));
            }
          } else {
            Log.e("parse location", "Error : " + e.getMessage());
          }
        }
      });
    } else if (!locationSettingsOpened) {
      // IF GPS IS NOT AVAILABLE, GET THE USER TO SETTING PAGE
      locationSettingsOpened = true;
      Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
      // With no location available, the settings screen opens once for this screen. The lookup runs
      // again from onResume when the user comes back.
      startActivity(intent);
    }
  }

  /**
   * Bound from the layout. It opens showTime only when checkValidity returns false, meaning no
   * rule failed.
   */
  public void onClick(View view) {
    // GET BOTH ORIGIN AND DESTINATION STATION FROM 2 SLOTS
    String originString = origin.getText().toString();
    String destinationString = destination.getText().toString();
    //CHECK VALIDITY FOR BOTH ORIGIN AND DESTINATION
    if (!checkValidity(originString, destinationString)) {
      //  IF IT IS VALID, MOVE TO SHOW TIME ACTIVITY
      Intent intent = new Intent(this, showTime.class);
      Bundle pass = new Bundle();
      pass.putString("origin", origin.getText().toString());
      pass.putString("destination", destination.getText().toString());
      intent.putExtras(pass);
      startActivity(intent);
    }
  }

  //CHECK VALIDITY AND GIVE PROMPTS
  private boolean checkValidity(String originString, String destinationString) {
    // true means the input is rejected. The rules are checked in this order: empty, same station,
    // unknown origin, unknown destination. Only the first failure shows a toast.
    boolean notAllowed = true;
    if (originString.isEmpty() || destinationString.isEmpty()) {
      Toast.makeText(getApplicationContext(), R.string.error_empty, Toast.LENGTH_LONG).show();
    } else if (originString.equals(destinationString)) {
      Toast.makeText(getApplicationContext(), R.string.error_same_station, Toast.LENGTH_LONG).show();
    } else {
      boolean validOrigin = false;
      boolean validDestination = false;
      for (int i = 0; i < STATION.length; i++) {
        if (originString.equals(STATION[i])) {
          validOrigin = true;
          break;
        }
      }
      if (!validOrigin) {
        Toast.makeText(getApplicationContext(), R.string.error_origin, Toast.LENGTH_LONG).show();
      } else {
        for (int i = 0; i < STATION.length; i++) {
          if (destinationString.equals(STATION[i])) {
            validDestination = true;
            break;
          }
        }
        if (!validDestination) {
          Toast.makeText(getApplicationContext(), R.string.error_destination, Toast.LENGTH_LONG).show();
        } else {
          notAllowed = false;
        }
      }
    }
    return notAllowed;
  }

  /**
   * At launch onCreate, onStart and onResume all run, so the nearest-station lookup runs twice.
   * After a stop, onRestart and onResume each run it again.
   */
  @Override
  protected void onResume() {
    gpsTracker.updateGPSCoordinates();
    getNearestStation(hashTableStationID);
    super.onResume();
  }

  @Override
  protected void onStop() {
    // getNearestStation replaces gpsTracker on every call, so only the most recent tracker is
    // stopped here.
    gpsTracker.stopUsingGPS();
    super.onStop();
  }

  @Override
  protected void onRestart() {
    gpsTracker.updateGPSCoordinates();
    getNearestStation(hashTableStationID);
    super.onRestart();
  }

  @Override
  protected void onStart() {
    gpsTracker.updateGPSCoordinates();
    super.onStart();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();

    //noinspection SimplifiableIfStatement
    if (id == R.id.action_settings) {
      return true;
    }

    return super.onOptionsItemSelected(item);
  }
}
