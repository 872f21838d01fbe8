package com.prilavik.one.ui.click;

import android.view.View;

/**
 * Light OnClickListener wrapper allowing to provide a position index
 * and a common callback/event handler for all clicks.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public final class IndexedClickListener implements View.OnClickListener {
  // The same callback instance can be shared by many listeners, each created with a different
  // position, so one handler can serve a whole list of views.
  final ItemClickCallback callback;
  final int position;

  public IndexedClickListener(ItemClickCallback callback, int position) {
    this.callback = callback;
    this.position = position;
  }

  @Override public void onClick(View view) {
    // The position is fixed when the listener is built, so a listener kept after the list changes
    // still reports the old index.
    callback.onItemClick(position, view);
  }

  /**
   * The interface for click callbacks used with {@link IndexedClickListener}.
   */
  public interface ItemClickCallback {
    /**
     * Called when the listener receives a click event.
     *
     * @param position Holds the index of the object.
     * @param view The view that was clicked.
     */
    void onItemClick(int position, View view);
  }
}
