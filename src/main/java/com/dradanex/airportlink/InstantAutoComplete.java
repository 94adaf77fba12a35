/*
 * Makes the suggestion list appear as soon as the field gains focus, even while it is empty:
 * enoughToFilter always passes the length check, and onFocusChanged filters the current text and
 * opens the drop-down.
 */
package com.dradanex.airportlink;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

/**
 * An AutoCompleteTextView that offers all its suggestions as soon as it takes the focus, with
 * nothing typed.
 */
public class InstantAutoComplete extends AutoCompleteTextView {

  public InstantAutoComplete(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  public boolean enoughToFilter() {
    return true;
  }

  @Override
  protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
    super.onFocusChanged(focused, direction, previouslyFocusedRect);
    // Skipped until an adapter is set; filtering runs with key code 0 because no key press
    // triggered it.
    if (focused && getAdapter() != null) {
      performFiltering(getText(), 0);
      showDropDown();
    }
  }
}
