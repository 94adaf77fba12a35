/*
 * Drives MainActivity through Launch.launch and checks the form widgets, the offline warning, the
 * station suggestions and keyboard, the validation messages and the hand-off to showTime. submit
 * is the common path: it fills origin and destination, clicks the form's button and returns the
 * latest toast, which every validation check reads.
 */
package com.dradanex.airportlink;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  private MainActivity activity;

  /**
   * Relies on the submit button being the last child of the LinearLayout that holds the origin
   * field; moving the button in the layout breaks every test that submits.
   */
  private String submit(String origin, String destination) {
    activity.origin.setText(origin);
    activity.destination.setText(destination);
    LinearLayout form = (LinearLayout) activity.origin.getParent();
    ((Button) form.getChildAt(form.getChildCount() - 1)).performClick();
    return ShadowToast.getTextOfLatestToast();
  }

  @Test
  public void launcherOpensTheFormUnderTheAppCompatTheme() {
    activity = (MainActivity) Launch.launch().get();
    assertNotNull(activity.getSupportActionBar());
    assertTrue(activity.findViewById(R.id.originTextView) instanceof InstantAutoComplete);
    assertTrue(activity.findViewById(R.id.destinationTextView) instanceof InstantAutoComplete);
    // Two empty fields give the empty-field error, which also shows that the button submit clicks
    // is the one that validates.
    assertEquals(activity.getString(R.string.error_empty), submit("", ""));
  }

  @Test
  public void offlineLaunchWarnsOfNoConnection() {
    Context context = RuntimeEnvironment.getApplication();
    // Clearing the active network before launch is what makes the startup check find no connection
    // and toast no_connection.
    shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    Launch.launch();
    assertEquals(context.getString(R.string.no_connection), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void fieldsOfferTheEightStationsAtOnceAndDoneHidesTheKeyboard() {
    activity = (MainActivity) Launch.launch().get();
    activity.destination.requestFocus();
    // Focus alone must open the drop-down; waitFor pumps the looper because filtering finishes
    // there before the popup shows.
    Launch.waitFor(activity.destination::isPopupShowing);
    activity.origin.requestFocus();
    Launch.waitFor(activity.origin::isPopupShowing);
    assertEquals(8, activity.origin.getAdapter().getCount());
    assertEquals(8, activity.destination.getAdapter().getCount());

    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
    // The keyboard is shown first, so the check below proves that the Done action hid it, not that
    // it was never open.
    imm.showSoftInput(activity.destination, 0);
    activity.destination.onEditorAction(EditorInfo.IME_ACTION_DONE);
    assertFalse(shadowOf(imm).isSoftInputVisible());
  }

  @Test
  public void checkValidityShowsTheFirstFailingRule() {
    activity = (MainActivity) Launch.launch().get();
    // The messages follow a fixed order: an empty field before anything else, matching names
    // before unknown ones, and an unknown origin before an unknown destination. For example,
    // Nowhere to Nowhere gives the same-station error even though neither is a station.
    assertEquals(activity.getString(R.string.error_empty), submit("Makkasan", ""));
    assertEquals(activity.getString(R.string.error_same_station), submit("Nowhere", "Nowhere"));
    assertEquals(activity.getString(R.string.error_origin), submit("Nowhere", "Elsewhere"));
    assertEquals(activity.getString(R.string.error_destination), submit("Makkasan", "Elsewhere"));
  }

  @Test
  public void validStationsOpenShowTimeWithBothExtras() {
    activity = (MainActivity) Launch.launch().get();
    // Drops any activities started during launch, so the next started activity is the one that
    // submit causes.
    shadowOf(activity).clearNextStartedActivities();
    submit("Makkasan", "Suvarnabhumi");
    Intent intent = shadowOf(activity).getNextStartedActivity();
    assertEquals(showTime.class.getName(), intent.getComponent().getClassName());
    assertEquals("Makkasan", intent.getStringExtra("origin"));
    assertEquals("Suvarnabhumi", intent.getStringExtra("destination"));
  }
}
