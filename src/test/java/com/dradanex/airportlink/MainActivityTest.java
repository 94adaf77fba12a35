package com.dradanex.airportlink;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  @Test
  public void launchShowsTheForm() {
    MainActivity activity = Robolectric.setupActivity(MainActivity.class);
    assertNotNull(activity.getSupportActionBar());
    assertTrue(activity.findViewById(R.id.originTextView) instanceof InstantAutoComplete);
    assertNotNull(activity.findViewById(R.id.nearStationTextView));
  }
}
