/*
 * Checks the nearest-station line that the launcher activity builds from the fix set by
 * Launch.setFix, against a running backend: which station is named, the no-station and no-location
 * cases, and the directions link opened by a tap. Each test sets its fix or location state before
 * Launch.launch, then pumps the looper through waitForLine until the line reads exactly the
 * expected text.
 */
package com.dradanex.airportlink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

/** The nearest station and the directions to it, against the backend that server/start.sh starts. */
@RunWith(RobolectricTestRunner.class)
public class NearestStationTest {

  private final Context context = RuntimeEnvironment.getApplication();

  private void waitForLine(ActivityController<?> controller, String text) {
    TextView line = controller.get().findViewById(R.id.nearStationTextView);
    // An exact match, so a line still showing an earlier station keeps waiting until it changes or
    // the 20-second limit fails the test.
    Launch.waitFor(() -> line.getText().toString().equals(text));
  }

  @Test
  public void fixShowsTheNearestStationAndTheLookupRunsAgainOnRestart() {
    Launch.setFix(13.751, 100.561);
    ActivityController<?> controller = Launch.launch();
    waitForLine(controller, context.getString(R.string.nearest_station) + "Makkasan");

    Launch.setFix(13.699, 100.750);
    // A full stop and restart with a new fix must replace Makkasan with Suvarnabhumi, so the
    // lookup has to run again after the first creation.
    controller.pause().stop().restart().start().resume();
    waitForLine(controller, context.getString(R.string.nearest_station) + "Suvarnabhumi");
  }

  @Test
  public void fixFarFromEveryStationShowsNoStation() {
    Launch.setFix(14.5, 101.5);
    // A fix away from every station gives the no_station text rather than leaving the line empty.
    waitForLine(Launch.launch(), context.getString(R.string.no_station));
  }

  @Test
  public void noLocationOpensTheLocationSettingsOnce() {
    // Switching location off in the shadow LocationManager before launch is what makes the
    // activity send the user to the location settings.
    shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
    ActivityController<?> controller = Launch.launch();
    ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
    assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, application.getNextStartedActivity().getAction());
    // The user comes back from the settings without switching the location on
    controller.pause().stop().restart().start().resume();
    // Null shows that the settings screen was not started a second time on resume, even though
    // location is still off.
    assertNull(application.getNextStartedActivity());
  }

  @Test
  public void tappingTheLineOpensDirectionsFromTheFixToTheStation() {
    Launch.setFix(13.744, 100.6);
    ActivityController<?> controller = Launch.launch();
    waitForLine(controller, context.getString(R.string.nearest_station) + "Ramkhamhaeng");
    controller.get().findViewById(R.id.nearStationTextView).performClick();
    Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, intent.getAction());
    // The link takes the fix exactly as set as its start and the station's position as its end;
    // any change in how the doubles are printed breaks this exact string.
    assertEquals("http://maps.google.com/maps?saddr=13.744,100.6&daddr=13.742955,100.6004", intent.getDataString());
  }
}
