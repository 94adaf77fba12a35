/*
 * Shared harness for the Robolectric tests. setFix feeds a location to the shadowed
 * LocationManager, launch grants permissions and starts the launcher activity, and waitFor pumps
 * the main looper until a condition holds. Every caller runs setFix before launch, so the fix is
 * already there when the activity starts. start chains all three and prints the nearest-station
 * line.
 */
package com.dradanex.airportlink;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

/**
 * The app's start: it opens the launcher activity under Robolectric, with the GPS fix given by
 * -Dlat and -Dlng standing in for the device's, and prints the nearest-station line once the
 * backend answers. Run it as the README says: mvn -q test -Dtest=Launch -Dlat=13.751 -Dlng=100.561
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

  @Test
  public void start() {
    // Falls back to 13.751 and 100.561 when the properties are absent; a value that is not a
    // number makes parseDouble throw and fails the run.
    setFix(Double.parseDouble(System.getProperty("lat", "13.751")), Double.parseDouble(System.getProperty("lng", "100.561")));
    Activity activity = launch().get();
    TextView line = activity.findViewById(R.id.nearStationTextView);
    // The line is filled asynchronously once the backend answers, so the looper is pumped until
    // the line has text.
    waitFor(() -> line.getText().length() > 0);
    System.out.println(line.getText());
  }

  /** The device's GPS fix, as Robolectric's location shadow gives it to the app. */
  static void setFix(double lat, double lng) {
    Context context = RuntimeEnvironment.getApplication();
    Location fix = new Location(LocationManager.GPS_PROVIDER);
    fix.setLatitude(lat);
    fix.setLongitude(lng);
    // Stamped with the current time so that it counts as the newest fix when GPSTracker compares
    // getTime values.
    fix.setTime(System.currentTimeMillis());
    shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
  }

  /**
   * Starts the activity that the manifest names for the launcher, as the home screen does, once
   * the device has granted the manifest's permissions (the Parse SDK sends its analytics events
   * only with ACCESS_NETWORK_STATE).
   */
  static ActivityController<? extends Activity> launch() {
    Context context = RuntimeEnvironment.getApplication();
    // Granted before the activity is built, so the permissions are in place before any lifecycle
    // callback runs.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    // Resolved from the manifest's launcher entry rather than a fixed class, so the tests follow
    // whichever activity the manifest names; a class that cannot be loaded becomes an
    // AssertionError.
    Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    try {
      Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
      // setup drives create, start, resume and visible; the activity is then told it has window
      // focus, as a real device does once the activity is shown.
      return Robolectric.buildActivity(type, intent).setup().windowFocusChanged(true);
    } catch (ClassNotFoundException e) {
      throw new AssertionError(e);
    }
  }

  /** Runs the main looper until the condition holds, as answers from the backend come in. */
  static void waitFor(BooleanSupplier condition) {
    // Gives up after 20 seconds of wall time. Each pass runs every task that is due on the main
    // looper, so results posted back from network threads get handled, and then sleeps 20 ms so
    // those threads can progress.
    long end = System.currentTimeMillis() + 20000;
    while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idle();
      try {
        Thread.sleep(20);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
    // Checked once more after the loop, so a condition that became true right at the deadline
    // still passes.
    assertTrue("timed out", condition.getAsBoolean());
  }
}
