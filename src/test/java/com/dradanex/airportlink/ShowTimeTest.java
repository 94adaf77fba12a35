/*
 * Tests the showTime timetable screen against the live backend and the real clock. open builds the
 * screen from origin and destination extras, and rowsOf waits for its list adapter. expectedRows
 * rebuilds the rows on its own from the same Parse classes, so assertRows can compare both sides
 * as sorted strings. A station's index in R.array.station serves as its ID in both queries, so the
 * array order has to match the backend's IDs.
 */
package com.dradanex.airportlink;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** The timetable screen, against the backend that server/start.sh starts, on the real clock. */
@RunWith(RobolectricTestRunner.class)
public class ShowTimeTest {

  private final Context context = RuntimeEnvironment.getApplication();
  private final List<String> stations = Arrays.asList(context.getResources().getStringArray(R.array.station));

  private ActivityController<showTime> open(String origin, String destination) {
    Intent intent = new Intent(context, showTime.class).putExtra("origin", origin).putExtra("destination", destination);
    return Robolectric.buildActivity(showTime.class, intent).setup();
  }

  private ListView rowsOf(ActivityController<showTime> controller) {
    ListView list = controller.get().findViewById(R.id.listView);
    // The adapter is set only after the backend answers, so its appearance marks the end of the
    // first load.
    Launch.waitFor(() -> list.getAdapter() != null);
    return list;
  }

  private static String twoDigits(int minute) {
    return minute < 10 ? "0" + minute : String.valueOf(minute);
  }

  /** The rows that the screen should show now, built from the backend's data for that pair. */
  private List<String> expectedRows(int originID, int destinationID, String direction) throws ParseException {
    Calendar now = Calendar.getInstance();
    int hour = now.get(Calendar.HOUR_OF_DAY), minute = now.get(Calendar.MINUTE), day = now.get(Calendar.DAY_OF_WEEK);
    // Picks the columns for the direction and the day; for example, direction s on a Saturday
    // reads hour_s_we and min_s_we.
    String columns = direction + (day == Calendar.SATURDAY || day == Calendar.SUNDAY ? "_we" : "_wd");
    // Before 07:00 the window is fixed at hours 6 to 9, plus 0 during the hour after midnight.
    // From 7 on it is the current hour and the next three, and the loop stops at 24, which wraps
    // to 0, so at 22:xx the window is 22, 23 and 0.
    List<Integer> window = new ArrayList<>(hour > 6 ? List.of() : hour > 0 ? List.of(6, 7, 8, 9) : List.of(0, 6, 7, 8, 9));
    for (int h = hour; hour > 6 && h <= hour + 3 && h <= 24; h++) {
      window.add(h % 24);
    }
    // Throws a ParseException when the backend has no travel time for the pair, because getFirst
    // finds nothing.
    int travel = ParseQuery.getQuery("travel_time").whereEqualTo("origin", originID)
        .whereEqualTo("destination", destinationID).getFirst().getInt("travelTime");
    List<String> rows = new ArrayList<>();
    // stationID is matched as a string here, while travel_time takes origin and destination as
    // numbers, so the ID is converted before the match.
    for (ParseObject departure : ParseQuery.getQuery("tinmetable").whereEqualTo("stationID", String.valueOf(originID)).find()) {
      int h = departure.getInt("hour_" + columns), m = departure.getInt("min_" + columns);
      // Drops departures outside the window and those earlier in the current hour; a departure at
      // the current minute stays and reads leave_now.
      if (!window.contains(h) || (h == hour && m < minute)) {
        continue;
      }
      // Minutes to wait are known only for this hour and the next. At 14:50, a 15:05 departure
      // waits 60 - 50 + 5 = 15 and reads leave_by; any later hour gets MAX_VALUE, so it falls to
      // the over-30 case and shows its clock time.
      int wait = h == hour ? m - minute : h - hour == 1 ? 60 - minute + m : Integer.MAX_VALUE;
      String leave = wait == 0 ? context.getString(R.string.leave_now)
          : wait > 30 ? context.getString(R.string.leave_time) + h + " : " + twoDigits(m)
          : context.getString(R.string.leave_by) + wait + context.getString(R.string.min);
      // Wraps past midnight: 23:50 with a 20-minute trip gives 1450 % 1440 = 10, shown as 0:10.
      int arrival = (h * 60 + m + travel) % (24 * 60);
      rows.add(leave + " | " + context.getString(R.string.arrive_by) + arrival / 60 + ":" + twoDigits(arrival % 60));
    }
    // Sorted on both sides because only the content of the rows is checked, not the order the
    // screen lists them in.
    Collections.sort(rows);
    return rows;
  }

  private void assertRows(String origin, String destination, String direction) throws ParseException {
    ListAdapter adapter = rowsOf(open(origin, destination)).getAdapter();
    List<String> shown = new ArrayList<>();
    for (int i = 0; i < adapter.getCount(); i++) {
      Map<?, ?> row = (Map<?, ?>) adapter.getItem(i);
      // Each adapter item is a map with item and subitem keys; joining them the way expectedRows
      // does lets the two lists be compared directly.
      shown.add(row.get("item") + " | " + row.get("subitem"));
    }
    Collections.sort(shown);
    List<String> expected = expectedRows(stations.indexOf(origin), stations.indexOf(destination), direction);
    // An empty expectation would let an empty screen pass, so the pair and the time must yield at
    // least one departure.
    assertFalse(expected.isEmpty());
    assertEquals(expected, shown);
  }

  @Test
  public void titleNamesThePairOrTheNormalTrain() {
    assertEquals("Phaya Thai -> Lat Krabang", open("Phaya Thai", "Lat Krabang").get().getSupportActionBar().getTitle());
    String normalTrain = context.getString(R.string.normal_train);
    // Both directions between Makkasan and Suvarnabhumi are titled normal_train instead of the
    // station pair.
    assertEquals(normalTrain, open("Makkasan", "Suvarnabhumi").get().getSupportActionBar().getTitle());
    assertEquals(normalTrain, open("Suvarnabhumi", "Makkasan").get().getSupportActionBar().getTitle());
  }

  @Test
  public void rowsListTheOriginsDeparturesInTheHourWindowForTheDirectionAndDay() throws Exception {
    // Keep the screen and the expected rows within one minute of the clock
    int second = Calendar.getInstance().get(Calendar.SECOND);
    // Waits out the last seconds of a minute: at second 55 it sleeps 6 s to land at second 1,
    // leaving a full minute for both screens to be built and compared.
    if (second > 50) {
      Thread.sleep((61 - second) * 1000L);
    }
    // Makkasan to Lat Krabang uses the s columns and Makkasan to Phaya Thai the p columns, so each
    // direction is checked once.
    assertRows("Makkasan", "Lat Krabang", "s");
    assertRows("Makkasan", "Phaya Thai", "p");
  }

  @Test
  public void rowsRefreshEvery10sUntilTheScreenStopsAndAgainWhenItReturns() throws Exception {
    ActivityController<showTime> controller = open("Hua Mak", "Suvarnabhumi");
    ListView list = rowsOf(controller);
    ListAdapter first = list.getAdapter();
    // Advancing the looper clock by 10 s runs the screen's delayed refresh, which replaces the
    // adapter with a new one.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
    Launch.waitFor(() -> list.getAdapter() != first);

    list.performItemClick(null, 0, 0);
    // Tapping a row shows the fixed toast text Hi.
    assertEquals("Hi", ShadowToast.getTextOfLatestToast());

    controller.pause().stop();
    ListAdapter last = list.getAdapter();
    // After stop, both the looper clock and one second of real time pass, yet the same adapter
    // must remain, which shows the refresh was cancelled.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
    Thread.sleep(1000);
    shadowOf(Looper.getMainLooper()).idle();
    assertSame(last, list.getAdapter());

    controller.restart().start().resume();
    // Coming back through restart, start and resume must begin loading again and install a fresh
    // adapter.
    Launch.waitFor(() -> list.getAdapter() != last);
  }
}
