/*
 * Wraps one icon from a fixed table of vector drawables as a tintable Drawable. Callers pick the
 * icon either by the image type of an ImageControl, used as an index into the table, or by a
 * drawable resource id that must appear in the table; both paths log and return null when the
 * lookup fails. A private factory loads the vector through VectorDrawableCompat with an
 * application-wide Resources and Theme that are fetched once and shared by all instances, then
 * sizes it to the vector's own intrinsic size. Drawing, alpha, color filter and tint calls are
 * forwarded to the wrapped vector.
 */
package com.prilavik.one.image;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

import androidx.core.graphics.drawable.TintAwareDrawable;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.prilavik.one.R;
import com.prilavik.one.PrilavikOne;
import com.prilavik.one.control.ImageControl;
import com.prilavik.one.utils.AppLog;

/**
 * Implementing TintAwareDrawable declares the tint setters overridden below, each of which hands
 * the tint straight to the wrapped vector.
 */
public class DefaultImageDrawable extends Drawable implements TintAwareDrawable {

  /**
   * Application Resources and Theme used for every vector load; they are assigned only in
   * initResources and never reset, so all instances share them.
   */
  private static Resources resources;
  private static Resources.Theme theme;
  /**
   * Read by initResources to skip the class lock once the resources have been fetched.
   */
  private static boolean resourcesLoaded;

  /**
   * Lookup table from image type to drawable resource id, indexed by the value of
   * ImageControl.getImageType. Slot 0 holds 0 rather than a drawable id, and some ids repeat (for
   * example landscape and archive1), so several image types show the same icon. Reordering or
   * removing entries changes which icon every later type maps to; appending keeps existing
   * mappings.
   */
  private static int[] drawableResIds =
          new int[] {
                  0,
                  R.drawable.ic_prilavik_broadcast,
                  R.drawable.ic_prilavik_at,
                  R.drawable.ic_prilavik_calculator,
                  R.drawable.ic_prilavik_calendar,
                  R.drawable.ic_prilavik_camera,
                  R.drawable.ic_prilavik_cancel,
                  R.drawable.ic_prilavik_cards,
                  R.drawable.ic_prilavik_chat2,
                  R.drawable.ic_prilavik_chat3,
                  R.drawable.ic_prilavik_chat4,
                  R.drawable.ic_prilavik_chat5,
                  R.drawable.ic_prilavik_checkmark,
                  R.drawable.ic_prilavik_city,
                  R.drawable.ic_prilavik_clock,
                  R.drawable.ic_prilavik_cloud1,
                  R.drawable.ic_prilavik_cloud2,
                  R.drawable.ic_prilavik_coffee,
                  R.drawable.ic_prilavik_compose,
                  R.drawable.ic_prilavik_compass,
                  R.drawable.ic_prilavik_connect,
                  R.drawable.ic_prilavik_contrast,
                  R.drawable.ic_prilavik_cut,
                  R.drawable.ic_prilavik_database,
                  R.drawable.ic_prilavik_display1,
                  R.drawable.ic_prilavik_display1,
                  R.drawable.ic_prilavik_download1,
                  R.drawable.ic_prilavik_download2,
                  R.drawable.ic_prilavik_dropbox,
                  R.drawable.ic_prilavik_education,
                  R.drawable.ic_prilavik_ekg,
                  R.drawable.ic_prilavik_equalizer,
                  R.drawable.ic_prilavik_facebook,
                  R.drawable.ic_prilavik_facetime,
                  R.drawable.ic_prilavik_factory,
                  R.drawable.ic_prilavik_favorite,
                  R.drawable.ic_prilavik_film,
                  R.drawable.ic_prilavik_film2,
                  R.drawable.ic_prilavik_fitness,
                  R.drawable.ic_prilavik_flag,
                  R.drawable.ic_prilavik_flight,
                  R.drawable.ic_prilavik_globe,
                  R.drawable.ic_prilavik_fuel,
                  R.drawable.ic_prilavik_idcard1,
                  R.drawable.ic_prilavik_house,
                  R.drawable.ic_prilavik_inbox1,
                  R.drawable.ic_prilavik_idcard2,
                  R.drawable.ic_prilavik_inbox2,
                  R.drawable.ic_prilavik_ipad,
                  R.drawable.ic_prilavik_iphone,
                  R.drawable.ic_prilavik_key2,
                  R.drawable.ic_prilavik_landscape,
                  R.drawable.ic_prilavik_like,
                  R.drawable.ic_prilavik_linechart,
                  R.drawable.ic_prilavik_list,
                  R.drawable.ic_prilavik_locate,
                  R.drawable.ic_prilavik_lock,
                  R.drawable.ic_prilavik_loopback,
                  R.drawable.ic_prilavik_mail,
                  R.drawable.ic_prilavik_map,
                  R.drawable.ic_prilavik_mapmarker,
                  R.drawable.ic_prilavik_medical,
                  R.drawable.ic_prilavik_mic,
                  R.drawable.ic_prilavik_moon,
                  R.drawable.ic_prilavik_newspaper,
                  R.drawable.ic_prilavik_notepad,
                  R.drawable.ic_prilavik_orgchart,
                  R.drawable.ic_prilavik_pencil,
                  R.drawable.ic_prilavik_phone,
                  R.drawable.ic_prilavik_landscape,
                  R.drawable.ic_prilavik_landscape,
                  R.drawable.ic_prilavik_creditcard,
                  R.drawable.ic_prilavik_piechart,
                  R.drawable.ic_prilavik_pin,
                  R.drawable.ic_prilavik_key1,
                  R.drawable.ic_prilavik_printer,
                  R.drawable.ic_prilavik_radar,
                  R.drawable.ic_prilavik_receipt,
                  R.drawable.ic_prilavik_redo,
                  R.drawable.ic_prilavik_refresh,
                  R.drawable.ic_prilavik_reply,
                  R.drawable.ic_prilavik_replyall,
                  R.drawable.ic_prilavik_retweet,
                  R.drawable.ic_prilavik_road,
                  R.drawable.ic_prilavik_ruler,
                  R.drawable.ic_prilavik_runner,
                  R.drawable.ic_prilavik_scales,
                  R.drawable.ic_prilavik_screen,
                  R.drawable.ic_prilavik_search,
                  R.drawable.ic_prilavik_settings1,
                  R.drawable.ic_prilavik_settings2,
                  R.drawable.ic_prilavik_settings3,
                  R.drawable.ic_prilavik_equalizer,
                  R.drawable.ic_prilavik_shirt,
                  R.drawable.ic_prilavik_shield,
                  R.drawable.ic_prilavik_shuffle,
                  R.drawable.ic_prilavik_signpost,
                  R.drawable.ic_prilavik_sliders,
                  R.drawable.ic_prilavik_stats1,
                  R.drawable.ic_prilavik_stats2,
                  R.drawable.ic_prilavik_status,
                  R.drawable.ic_prilavik_stopwatch,
                  R.drawable.ic_prilavik_tag,
                  R.drawable.ic_prilavik_tags,
                  R.drawable.ic_prilavik_todo,
                  R.drawable.ic_prilavik_trash1,
                  R.drawable.ic_prilavik_trash1,
                  R.drawable.ic_prilavik_trophy,
                  R.drawable.ic_prilavik_twitter,
                  R.drawable.ic_prilavik_umbrella,
                  R.drawable.ic_prilavik_upload,
                  R.drawable.ic_prilavik_user1,
                  R.drawable.ic_prilavik_user2,
                  R.drawable.ic_prilavik_usergroup,
                  R.drawable.ic_prilavik_wallet,
                  R.drawable.ic_prilavik_walk,
                  R.drawable.ic_prilavik_warning,
                  R.drawable.ic_prilavik_windows,
                  R.drawable.ic_prilavik_zap,
                  R.drawable.ic_prilavik_zoomin,
                  R.drawable.ic_prilavik_zoomout,
                  R.drawable.ic_prilavik_finishflags,
                  R.drawable.ic_prilavik_action1,
                  R.drawable.ic_prilavik_action2,
                  R.drawable.ic_prilavik_archive1,
                  R.drawable.ic_prilavik_archive1,
                  R.drawable.ic_prilavik_archive1,
                  R.drawable.ic_prilavik_archive1,
                  R.drawable.ic_prilavik_baby,
                  R.drawable.ic_prilavik_bag1,
                  R.drawable.ic_prilavik_bag1,
                  R.drawable.ic_prilavik_bag1,
                  R.drawable.ic_prilavik_bag4,
                  R.drawable.ic_prilavik_bank,
                  R.drawable.ic_prilavik_barchart,
                  R.drawable.ic_prilavik_barcode,
                  R.drawable.ic_prilavik_battery,
                  R.drawable.ic_prilavik_bell,
                  R.drawable.ic_prilavik_book,
                  R.drawable.ic_prilavik_bookmark2,
                  R.drawable.ic_prilavik_indexcards,
                  R.drawable.ic_prilavik_locationarrow,
                  R.drawable.ic_prilavik_medicalbag,
                  R.drawable.ic_prilavik_navigation,
                  R.drawable.ic_prilavik_city,
                  R.drawable.ic_prilavik_presentation,
                  R.drawable.ic_prilavik_restaurant,
                  R.drawable.ic_prilavik_rubberstamp,
                  R.drawable.ic_prilavik_shoppingcart,
                  R.drawable.ic_prilavik_stickynote,
                  R.drawable.ic_prilavik_subscription,
                  R.drawable.ic_prilavik_thermometer,
                  R.drawable.ic_prilavik_twitterbird,
                  R.drawable.ic_prilavik_attachment,
                  R.drawable.ic_prilavik_brightness,
                  R.drawable.ic_prilavik_calendartime,
                  R.drawable.ic_prilavik_calendaradd,
                  R.drawable.ic_prilavik_calendarcheck,
                  R.drawable.ic_prilavik_calendarreject,
                  R.drawable.ic_prilavik_smileysad,
                  R.drawable.ic_prilavik_smileyok,
                  R.drawable.ic_prilavik_smileyhappy,
                  R.drawable.ic_prilavik_graphincrease,
                  R.drawable.ic_prilavik_graphdecrease,
                  R.drawable.ic_prilavik_graphstable,
                  R.drawable.ic_prilavik_info1,
                  R.drawable.ic_prilavik_info2,
                  R.drawable.ic_prilavik_question1,
                  R.drawable.ic_prilavik_question2,
                  R.drawable.ic_prilavik_submit,
                  R.drawable.ic_prilavik_back,
                  R.drawable.ic_prilavik_number1,
                  R.drawable.ic_prilavik_number2,
                  R.drawable.ic_prilavik_number3,
                  R.drawable.ic_prilavik_number4,
                  R.drawable.ic_prilavik_number5,
                  R.drawable.ic_prilavik_number6,
                  R.drawable.ic_prilavik_number7,
                  R.drawable.ic_prilavik_number8,
                  R.drawable.ic_prilavik_number9,
                  R.drawable.ic_prilavik_document,
                  R.drawable.ic_prilavik_hide,
                  R.drawable.ic_prilavik_reschedule,
                  R.drawable.ic_prilavik_upload3,
                  R.drawable.ic_prilavik_number0,
                  R.drawable.ic_prilavik_share,
                  R.drawable.ic_prilavik_share2,
                  R.drawable.ic_prilavik_results,
                  R.drawable.ic_prilavik_share3,
                  R.drawable.ic_prilavik_options,
                  R.drawable.ic_prilavik_alarm,
                  R.drawable.ic_prilavik_prilavik_one,
                  R.drawable.ic_prilavik_skip,
                  R.drawable.ic_prilavik_stack,
                  R.drawable.ic_prilavik_profilepic,
                  R.drawable.ic_prilavik_backend,
                  R.drawable.ic_prilavik_exit,
                  R.drawable.ic_prilavik_rescue,
                  R.drawable.ic_prilavik_log,
                  R.drawable.ic_prilavik_external,
                  R.drawable.ic_prilavik_docpdf,
                  R.drawable.ic_prilavik_docexcel,
                  R.drawable.ic_prilavik_docword,
                  R.drawable.ic_prilavik_docpowerpoint,
                  R.drawable.ic_prilavik_doclink
          };

  /**
   * Null when VectorDrawableCompat.create could not inflate the id, which is why each forwarding
   * method checks it first.
   */
  private VectorDrawableCompat vectorDrawable;

  /**
   * -1 is the Drawable convention for no intrinsic size; createDrawable replaces it with the
   * vector's size when loading succeeds.
   */
  private int intrinsicWidth = -1;
  private int intrinsicHeight = -1;

  /**
   * Private so instances come only from the factory methods, which initialise the shared resources
   * first.
   */
  private DefaultImageDrawable() {}

  /**
   * Uses the image type directly as a table index; for example a type of 3 resolves to the
   * calculator icon, while a type equal to or above the table length is logged and gives null.
   */
  public static DefaultImageDrawable fromIcon(ImageControl icon) {
    int iconValue = icon.getImageType();
    DefaultImageDrawable drawable = null;
    if (iconValue >= drawableResIds.length) {
      AppLog.error("Default image drawable could not be found for integer value " + iconValue);
    } else {
      drawable = DefaultImageDrawable.createDrawable(drawableResIds[iconValue]);
    }
    return drawable;
  }

  /**
   * Accepts a resource id only if it appears somewhere in the table, found by a linear scan that
   * stops at the first match; an unknown id is logged and gives null, so callers must handle a
   * null result as with fromIcon.
   */
  public static DefaultImageDrawable fromResourceId(int resourceId) {
    boolean found = false;
    for (int i : drawableResIds) {
      if (i == resourceId) {
        found = true;
        break;
      }
    }
    DefaultImageDrawable drawable = null;
    if (!found) {
      AppLog.error(
          "Default image drawable could not be found for resource id with int value " + resourceId);
    } else {
      drawable = DefaultImageDrawable.createDrawable(resourceId);
    }
    return drawable;
  }

  /**
   * Shared construction path for both factories; resources are initialised before inflating
   * because VectorDrawableCompat.create needs the Resources and Theme.
   */
  private static DefaultImageDrawable createDrawable(int resourceId) {
    DefaultImageDrawable.initResources();
    DefaultImageDrawable d = new DefaultImageDrawable();
    // When create returns null the instance is still returned: it draws nothing, reports
    // PixelFormat.UNKNOWN and falls back to the base class's intrinsic size.
    d.vectorDrawable = VectorDrawableCompat.create(resources, resourceId, theme);
    if (d.vectorDrawable != null) {
      // setSize needs a loaded vector because it sets the vector's bounds, so it is only reached
      // after the null check; this seeds both the intrinsic size and the bounds from the vector.
      d.setSize(d.vectorDrawable.getIntrinsicWidth(), d.vectorDrawable.getIntrinsicHeight());
    }
    return d;
  }

  /**
   * Lazy one-time load: the outer check avoids taking the class lock after the first load, and the
   * inner check stops a thread that waited on the lock from fetching the resources again. The flag
   * is set last, after both fields are assigned.
   */
  private static void initResources() {
    if (!resourcesLoaded) {
      synchronized (DefaultImageDrawable.class) {
        if (!resourcesLoaded) {
          resources = PrilavikOne.getInstance().getResources();
          theme = PrilavikOne.getInstance().getTheme();
          resourcesLoaded = true;
        }
      }
    }
  }

  /**
   * Ignores negative sizes and repeats of the current size. A change stores the new intrinsic size
   * and sets both the vector's and this drawable's bounds to that box at the origin; for example
   * going from 24x24 to 48x48 makes both bounds (0, 0, 48, 48), and a second call with 48x48 does
   * nothing. Requires a loaded vector.
   */
  public void setSize(int width, int height) {
    if (width < 0 || height < 0) return;
    if (width != intrinsicWidth || height != intrinsicHeight) {
      intrinsicWidth = width;
      intrinsicHeight = height;
      // The vector's own bounds decide where it renders, so they are updated together with this
      // drawable's bounds.
      vectorDrawable.setBounds(0, 0, intrinsicWidth, intrinsicHeight);
      setBounds(0, 0, intrinsicWidth, intrinsicHeight);
    }
  }

  /**
   * The vector draws inside the bounds last given by setSize; bounds set later on this drawable
   * through setBounds are not passed to the vector, since no bounds-change hook is overridden.
   */
  @Override
  public void draw(Canvas canvas) {
    if (vectorDrawable != null) vectorDrawable.draw(canvas);
  }

  @Override
  public void setAlpha(int alpha) {
    if (vectorDrawable != null) vectorDrawable.setAlpha(alpha);
  }

  @Override
  public void setColorFilter(ColorFilter colorFilter) {
    if (vectorDrawable != null) vectorDrawable.setColorFilter(colorFilter);
  }

  @Override
  public void setColorFilter(int color, PorterDuff.Mode mode) {
    if (vectorDrawable != null) vectorDrawable.setColorFilter(color, mode);
  }

  /**
   * Reports the vector's own opacity, or PixelFormat.UNKNOWN when no vector was loaded.
   */
  @Override
  public int getOpacity() {
    if (vectorDrawable != null) return vectorDrawable.getOpacity();
    else return PixelFormat.UNKNOWN;
  }

  /**
   * No tint state is kept here; tint, tint list and tint mode all go to the vector, and are
   * ignored when there is none.
   */
  @Override
  public void setTint(int tint) {
    if (vectorDrawable != null) vectorDrawable.setTint(tint);
  }

  @Override
  public void setTintList(ColorStateList tintList) {
    if (vectorDrawable != null) vectorDrawable.setTintList(tintList);
  }

  @Override
  public void setTintMode(PorterDuff.Mode tintMode) {
    if (vectorDrawable != null) vectorDrawable.setTintMode(tintMode);
  }

  /**
   * Returns the size stored by setSize while a vector exists; without one it falls back to the
   * base Drawable, which reports -1 for no intrinsic size.
   */
  @Override
  public int getIntrinsicHeight() {
    return (vectorDrawable != null) ? intrinsicHeight : super.getIntrinsicHeight();
  }

  @Override
  public int getIntrinsicWidth() {
    return (vectorDrawable != null) ? intrinsicWidth : super.getIntrinsicWidth();
  }
}
