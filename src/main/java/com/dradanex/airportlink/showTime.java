/*
 * Shows the next trains from the chosen origin station and when each reaches the destination,
 * redrawn every 10 seconds. onCreate reads the two station names from the extras, turns them into
 * ids, a direction and an express flag, then asks Parse for the travel time between them. Only
 * when that answer arrives does the refresh runnable start. Each run reads the clock, builds the
 * list of hours to show, resets the lists and starts a timetable query whose callback fills the
 * list view. The fields hour, minute, day, possibleHour, arrivalHour, arrivalMin and items are
 * written by the runnable and then read inside that later callback.
 */
package com.dradanex.airportlink;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.parse.FindCallback;
import com.parse.Parse;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class showTime extends ActionBarActivity {

  ParseQuery<ParseObject> query;
  SimpleAdapter timetableAdapter;
  /**
   * Minutes from origin to destination as stored in the travel_time row. It stays null until the
   * first query succeeds, and onRestart checks that null.
   */
  Object travelTime;

  String origin, destination, date;
  /**
   * 's' when the origin id is lower than the destination id, 'p' otherwise. It picks which set of
   * timetable columns is read.
   */
  char direction;

  /**
   * Set to 1 only for the pair of station ids 2 and 7, in either order.
   */
  int express = 0;

  String DATABASENAME = "tinmetable";
  private int destinationID, originID;
  private int day;
  private int hour;
  private int minute;
  Bundle recieve;
  List<String> arrivalHour, arrivalMin;
  List<Map<String, String>> timetable = new ArrayList<Map<String, String>>();
  HashMap<String, Object> listItem;
  List<HashMap<String, Object>> items;
  /**
   * Hour values as strings, such as "7" or "0", for the hours whose departures are shown. It is
   * rebuilt on every refresh.
   */
  ArrayList possibleHour = new ArrayList();

  ListView timeListView;

  Handler handler;
  Runnable refresh;
  private static int REFRESHRATE = 10000;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_show_time);

    timeListView = findViewById(R.id.listView);

    // Must run before getNecessaryInfo, which matches station ids against the origin and
    // destination read here.
    recieveIntent();
    getNecessaryInfo();          //GET NECESSARY INFORMATION

    // MODIFY TITLE DEPEND ON WHICH TRAIN IS AVAILABLE
    if (express == 1) {
      this.getSupportActionBar().setTitle(getResources().getString(R.string.normal_train));
    } else {
      this.getSupportActionBar().setTitle(origin + " -> " + destination);
    }

    //CONNECT TO PARSE SERVER
    Parse.initialize(this, "YOUR_PARSE_APPLICATION_ID", "YOUR_PARSE_CLIENT_KEY");

    // FIND TRAVEL TIME
    ParseQuery<ParseObject> q = ParseQuery.getQuery("travel_time");
    q.whereEqualTo("origin", originID);
    q.whereEqualTo("destination", destinationID);
    // travelTime is filled in asynchronously, so the refresh loop starts only in this callback:
    // every row needs it.
    q.findInBackground(new FindCallback<ParseObject>() {
      @Override
      public void done(List<ParseObject> parseObjects, ParseException e) {
        // On success only the first matching row is used; an error or an empty result leaves
        // travelTime null, so the refresh loop never starts.
        if (e == null && parseObjects.size() > 0) {
          travelTime = parseObjects.get(0).get("travelTime");
          Log.d("travelTime", String.valueOf(travelTime));
          // Posting here, rather than directly in onCreate, makes the first list build wait until
          // travelTime is known.
          handler.post(refresh);
        } else {
          Log.e("ERROR", "get travel time error");
        }
      }
    });

    handler = new Handler();
    //AUTO REFRESH THE APP EVERY 10 SEC
    refresh = new Runnable() {

      @Override
      public void run() {
        getTime();

        Log.d("TIME", String.valueOf(hour));

        //FIND WHICH HOUR IS ABLE FOR ARRIVAL
        findPossibleHour();

        //REFRESH THE OBJECT
        items = new ArrayList<HashMap<String, Object>>();
        arrivalHour = new ArrayList<String>();
        arrivalMin = new ArrayList<String>();
        manipulateListView();
        // Each run schedules the next one; onStop removes the pending run to end the loop, and
        // onRestart starts it again.
        handler.postDelayed(refresh, REFRESHRATE);
      }
    };
  }

  @Override
  protected void onStop() {
    super.onStop();
    handler.removeCallbacks(refresh);     //REMOVE AUTO REFRESH
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // RESTART AUTO REFRESH, ONCE THE TRAVEL TIME IS KNOWN (ITS CALLBACK STARTS IT OTHERWISE)
    handler.removeCallbacks(refresh);
    if (travelTime != null) {
      handler.post(refresh);
    }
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

  // DISPLAY DATA TO THE USER
  private void manipulateListView() {
    // A new timetable query for the origin station runs on every refresh. The station id is
    // compared as text.
    query = ParseQuery.getQuery(DATABASENAME);
    query.whereEqualTo("stationID", String.valueOf(originID));
    try {
      query.findInBackground(new FindCallback<ParseObject>() {
        @Override
        public void done(List<ParseObject> parseObjects, ParseException e) {
          if (e == null) {
            Log.d("Total retrieve size ", String.valueOf(parseObjects.size()));
            for (int i = 0; i < parseObjects.size(); i++) {
              ParseObject entry = parseObjects.get(i);
              Object arrive_hour = new Object();       // STORE HOUR FOR ARRIVAL AT THE STATION
              Object arrive_min = new Object();        // STORE MIN FOR ARRIVAL AT THE STATION
              Log.d("DAY", String.valueOf(day));
              // Saturday and Sunday select the _we columns. Other days use _wd.
              if (day == Calendar.SATURDAY || day == Calendar.SUNDAY) {
                if (direction == 's') {
                  arrive_hour = entry.get("hour_s_we");
                  arrive_min = entry.get("min_s_we");
                } else if (direction == 'p') {
                  arrive_hour = entry.get("hour_p_we");
                  arrive_min = entry.get("min_p_we");
                }
              } else {
                if (direction == 's') {
                  arrive_hour = entry.get("hour_s_wd");
                  arrive_min = entry.get("min_s_wd");
                } else if (direction == 'p') {
                  arrive_hour = entry.get("hour_p_wd");
                  arrive_min = entry.get("min_p_wd");
                }
              }
              // INSERT DATA INTO ARRIVAL HOUR AND MINUTES ARRAY IF IT MATCHES THE HOUR
              if (possibleHour.contains(arrive_hour.toString())) {
                arrivalHour.add(arrive_hour.toString());
                arrivalMin.add(arrive_min.toString());
              }
            }
            // IF MIN IS ALREADY PASSED THAN REMOVE THAT OBJECT FROM THE ARRAY (IF THIS IS IN SAME HOUR)
            for (int i = 0; i < arrivalHour.size(); i++) {
              int m, h = 0;
              m = Integer.parseInt(arrivalMin.get(i));
              h = Integer.parseInt(arrivalHour.get(i));
              Log.d("h and m ", h + " : " + m);
              if (m < minute && h == hour) {
                Log.d("DELETED", arrivalHour.get(i) + " : " + arrivalMin.get(i));
                arrivalHour.remove(i);
                arrivalMin.remove(i);
                i--;
              }
            }
            // ADD THE REST OF THE TASK INFORMATION TO LISTITEM AND PUT IT INTO HASHMAP
            Log.d("Arrival size", String.valueOf(arrivalHour.size()));
            for (int i = 0; i < arrivalHour.size(); i++) {
              Log.d("Arrival : ", arrivalHour.get(i) + " : " + arrivalMin.get(i));
              listItem = new HashMap<String, Object>();
              // Departures in the current hour show a countdown unless they are more than 30
              // minutes away. At 20:10, a train at 20:20 shows the leave-by text with 10, and a
              // train at 20:45 shows its clock time.
              if (hour == Integer.parseInt(arrivalHour.get(i))) {
                int different = Integer.parseInt(arrivalMin.get(i)) - minute;
                if (different > 30) {
                  // Minutes below 10 get a leading zero: 5 is shown as " : 05".
                  if (Integer.parseInt(arrivalMin.get(i)) < 10) {
                    listItem.put("item", getResources().getString(R.string.leave_time) + arrivalHour.get(i) + " : 0" + arrivalMin.get(i));
                  } else {
                    listItem.put("item", getResources().getString(R.string.leave_time) + arrivalHour.get(i) + " : " + arrivalMin.get(i));
                  }
                } else if (different == 0) {
                  listItem.put("item", getResources().getString(R.string.leave_now));
                } else {
                  listItem.put("item", getResources().getString(R.string.leave_by) + different + getResources().getString(R.string.min));
                }
              } else if (Integer.parseInt(arrivalHour.get(i)) - hour == 1) {
                int different = 60 - (minute) + Integer.parseInt(arrivalMin.get(i));
                if (different > 30) {
                  if (Integer.parseInt(arrivalMin.get(i)) < 10) {
                    listItem.put("item", getResources().getString(R.string.leave_time) + arrivalHour.get(i) + " : 0" + arrivalMin.get(i));
                  } else {
                    listItem.put("item", getResources().getString(R.string.leave_time) + arrivalHour.get(i) + " : " + arrivalMin.get(i));
                  }
                } else {
                  listItem.put("item", getResources().getString(R.string.leave_by) + different + getResources().getString(R.string.min));
                }
              } else {
                if (Integer.parseInt(arrivalMin.get(i)) < 10) {
                  listItem.put("item", getResources().getString(R.string.leave_time) + arrivalHour.get(i) + " : 0" + arrivalMin.get(i));
                } else {
                  listItem.put("item", getResources().getString(R.string.leave_time) + arrivalHour.get(i) + " : " + arrivalMin.get(i));
                }
              }
              // Arrival equals departure plus travelTime, with a single carry into the hour.
              // Departure 23:45 with 30 minutes gives 75, so hour 24 and minute 15, which is shown
              // as "0:15".
              int arrive_min = Integer.parseInt(String.valueOf(travelTime)) + Integer.parseInt(arrivalMin.get(i));
              int arrive_hour = Integer.parseInt(arrivalHour.get(i));
              if (arrive_min >= 60) {
                arrive_hour++;
                arrive_min -= 60;
              }
              if (arrive_min < 10) {
                if (arrive_hour == 24) {
                  listItem.put("subitem", getResources().getString(R.string.arrive_by) + "0:0" + arrive_min);
                } else {
                  listItem.put("subitem", getResources().getString(R.string.arrive_by) + arrive_hour + ":0" + arrive_min);
                }
              } else {
                if (arrive_hour == 24) {
                  listItem.put("subitem", getResources().getString(R.string.arrive_by) + "0:" + arrive_min);
                } else {
                  listItem.put("subitem", getResources().getString(R.string.arrive_by) + arrive_hour + ":" + arrive_min);
                }
              }
              items.add(listItem);
            }
            Log.d("ITEM SIZE ", String.valueOf(items.size()));
            // ATTACH THE HASHMAP TO THE LISTVIEW
            timetableAdapter = new SimpleAdapter(getApplicationContext(), items, R.layout.listviewrow, new String[]{"item", "subitem"}, new int[]{R.id.text_item, R.id.text_subitem});
            timeListView.setAdapter(timetableAdapter);
            timeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
              @Override
              public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Toast.makeText(getApplicationContext(), "Hi", Toast.LENGTH_LONG).show();
              }
            });
          } else {
            Log.d("STATION ", "Error : " + e.getMessage());
          }
        }
      });
    } catch (Exception e) {
      Toast.makeText(getApplicationContext(), "Out of range", Toast.LENGTH_LONG).show();
    }
  }

  // FIND HOUR
  private void findPossibleHour() {
    // Cleared first because the same list is reused on every refresh.
    possibleHour.clear();
    // Covers hours 7 to 23. It adds the current hour and up to three later ones, stopping once
    // midnight is reached as "0". At 22 the list is 22, 23, 0; at 20 it is 20, 21, 22, 23.
    if (hour != 24 && (hour < 0 || hour > 6)) {
      possibleHour.add(String.valueOf(hour));
      if (hour + 1 == 24) {
        possibleHour.add("0");
      } else {
        possibleHour.add(String.valueOf(hour + 1));
        if (hour + 2 == 24) {
          possibleHour.add("0");
        } else {
          possibleHour.add(String.valueOf(hour + 2));
          if (hour + 3 == 24) {
            possibleHour.add("0");
          } else {
            possibleHour.add(String.valueOf(hour + 3));
          }
        }
      }
    } else {
      // Between 0 and 6 a fixed list is used: 0 while it is still hour 0, then 6 to 9.
      if (hour == 0) {
        // At hour 0 the list is 0, 6, 7, 8, 9; at hour 3 it is 6, 7, 8, 9.
        possibleHour.add("0");
      }
      possibleHour.add("6");
      possibleHour.add("7");
      possibleHour.add("8");
      possibleHour.add("9");
    }
  }

  private void getNecessaryInfo() {
    String[] STATIONS = getResources().getStringArray(R.array.station);
    // Ids 0 to 7 follow the order of the station string array, the same order used to pick
    // direction and the express pair.
    Hashtable hashTableStationID = new Hashtable(8);
    for (int i = 0; i < 8; i++) {
      hashTableStationID.put(i, STATIONS[i]);
    }

    // GET ORIGIN AND DESTINATION STATION ID
    for (int i = 0; i < hashTableStationID.size(); i++) {
      if (hashTableStationID.get(i).equals(origin)) {
        originID = i;
      }
      if (hashTableStationID.get(i).equals(destination)) {
        destinationID = i;
      }
    }

    //FIND DIRECTION WHICH TRAIN TO TAKE
    if (originID < destinationID) {
      direction = 's';
    } else {
      direction = 'p';
    }

    if ((originID == 2 && destinationID == 7) || (originID == 7 && destinationID == 2)) {
      express = 1;
    }

  }

  // GET CURRENT SYSTEM TIME
  private void getTime() {
    Calendar c = Calendar.getInstance();
    day = c.get(Calendar.DAY_OF_WEEK);
    // date is filled here but nothing in this class reads it.
    SimpleDateFormat sdf = new SimpleDateFormat("MMddyyyy");
    date = sdf.format(c.getTime());
    // HOUR is 0..11, so hour ends up 0..23. For example, 3 PM gives 3 + 12 = 15, and noon gives
    // 12.
    hour = c.get(Calendar.HOUR);
    if (c.get(Calendar.AM_PM) == Calendar.PM) {
      hour += 12;
    }
    minute = c.get(Calendar.MINUTE);
  }

  private void recieveIntent() {
    recieve = getIntent().getExtras();
    // Without extras, origin and destination stay null, so no station id is matched.
    if (recieve != null) {
      origin = recieve.getString("origin");
      destination = recieve.getString("destination");
    }

  }
}
