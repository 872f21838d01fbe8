/*
 * Shows a read-only date, time or date-and-time field that opens a picker dialog on tap and writes
 * the chosen value back to the view model. render builds all three dialogs once and derives the
 * display format from the raw value, and bindData then reads the bound value, parses it and shows
 * it through setDateValue. The picker callbacks and bindData both set values through setDateValue,
 * which formats the text, stores an ISO string under the raw value key and caches the date in
 * calendar. The touch listener opens the dialog for the control's mode, preloaded from that cached
 * calendar, so render must run before bindData or any touch.
 */
package com.prilavik.one.views;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Build;
import android.text.InputType;
import android.text.format.DateFormat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.prilavik.one.R;
import com.prilavik.one.data.AppDefinition;
import com.prilavik.one.data.ViewModel;
import com.prilavik.one.control.DateTimeAction;
import com.prilavik.one.utils.AppLog;
import com.prilavik.one.utils.StringUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class DateTimeFieldView extends OneControlView<DateTimeAction> implements FieldView {

    /**
     * Calendar - used for storing current date when changing date/time.
     */
    private Calendar calendar;

    /**
     * The raw current value - date time value + format.
     */
    private String rawValue;
    /**
     * Format to use when parsing and printing the value.
     */
    private String dateFormat;

    /**
     * Read-only display of the formatted date; render sets TYPE_NULL on it so it cannot be typed
     * into.
     */
    private TextView dateView;

    // Label shown above the date field for engine versions below 6.
    // It is hidden in the layout otherwise.
    private TextView labelView;

    /**
     * Picker bounds are shared by every instance and parsed on the first render that gets both
     * dates. While either is null, each render retries and sets no bounds.
     */
    private static Date maxDate;
    private static Date minDate; //cached across instances

    /**
     * Passes app before action to the superclass, the reverse of this constructor's own parameter
     * order.
     */
    public DateTimeFieldView(Context context, DateTimeAction action, AppDefinition app, ViewModel viewModel) {
        super(context, app, action, viewModel);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void render() {
        inflate(getContext(), R.layout.app_datetime_field, this);

        dateView = findViewById(R.id.appdatetimefielddate);
        dateView.setHint(getContext().getString(R.string.touch_to_choose));
        // With TYPE_NULL the only way to change the value is through the dialogs opened by the
        // touch listener.
        dateView.setInputType(InputType.TYPE_NULL);

        // labelView is only looked up on this branch, so bindData must use the same engine-version
        // check before touching it.
        if (getCloudApplication().getEngineVersion()<6) {
            labelView = findViewById(R.id.appdatetimefieldlabel);
            labelView.setVisibility(View.VISIBLE);
        } else {
            dateView.setGravity(getOneControl().getAlignment().toGravity());
        }

        rawValue = getOneControl().getValue();
        // The format is everything after the first '|' with every '}' removed, e.g.
        // "{Due|dd.MM.yyyy}" gives "dd.MM.yyyy". Without a '|' it stays null, and setDateValue
        // picks a format from the mode.
        dateFormat = (rawValue != null && rawValue.contains("|")) ? rawValue.substring(rawValue.indexOf('|')+1).replace("}", "") : null;

        // Starts at the current moment; setDateValue overwrites it with each chosen or bound date,
        // and the dialogs open on it.
        calendar = GregorianCalendar.getInstance();

        // Date-only dialog. The touch listener calls updateDate before each show, so the start
        // values given here only matter at construction.
        final DatePickerDialog dialog = new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                try {
                    Date date = createDate(year, monthOfYear, dayOfMonth);
                    setDateValue(date);
                } catch(Exception e){ AppLog.error(e.getMessage(), e); }
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

        // Time-only dialog that follows the device's 12/24-hour setting.
        final TimePickerDialog dialog1 = new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {
            public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                try {
                    Date date = createTime(hour, minute);
                    setDateValue(date);
                }catch(Exception e){ AppLog.error( e.getMessage(), e); }
            }
        }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), DateFormat.is24HourFormat(getContext()));

        // Combined dialog with a date picker, a time picker and an OK button, reused for every tap
        // in DateTime mode.
        final Dialog dialog2 = new Dialog(getContext());
        final Dialog finalDatetimedialog = dialog2;

        dialog2.setTitle(getContext().getString(R.string.setdatetime_dialog));
        dialog2.setContentView(R.layout.datetime_dialog);

        final DatePicker datePicker = (DatePicker) dialog2.findViewById(R.id.datePicker1);
        final TimePicker timePicker = (TimePicker) dialog2.findViewById(R.id.timePicker1);
        timePicker.setIs24HourView(DateFormat.is24HourFormat(getContext()));
        // Shows the picker's date fields without the calendar grid.
        datePicker.setCalendarViewShown(false);

        //Bounds for the date picker, parsed once
        if(maxDate==null || minDate==null) {
            // Both bounds are parsed with the dateFormat of the instance that first fills them,
            // which is null when that raw value had no '|'.
            maxDate = StringUtils.parseDate("9999-12-31T23:59:59", dateFormat);
            minDate = StringUtils.parseDate("0001-01-01T00:00:00", dateFormat);
        }

        if (maxDate!=null && minDate!=null) {
            datePicker.setMinDate(minDate.getTime());
            datePicker.setMaxDate(maxDate.getTime());
        }

        Button okBtn = (Button) dialog2.findViewById(R.id.button1);
        okBtn.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {

                try {
                    int month = datePicker.getMonth();
                    int day = datePicker.getDayOfMonth();
                    int year = datePicker.getYear();
                    int hour, minute;
                    // getHour and getMinute exist from API 23; older releases use getCurrentHour
                    // and getCurrentMinute.
                    if (Build.VERSION.SDK_INT >= 23 ) {
                        hour = timePicker.getHour();
                        minute = timePicker.getMinute();
                    } else {
                        hour = timePicker.getCurrentHour();
                        minute = timePicker.getCurrentMinute();
                    }

                    Date date = createDateTime(year, month, day, hour, minute);

                    setDateValue(date);
                } catch(Exception e) { AppLog.error(e.getMessage(), e); }

                // Sits outside the try, so the dialog closes even when building or storing the
                // date threw.
                finalDatetimedialog.dismiss();
            }

        });

        dateView.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Masking drops the pointer-index bits, so multi-touch actions compare equal to
                // their base action.
                final int action = event.getAction();
                switch ( action & MotionEvent.ACTION_MASK )
                {
                    case MotionEvent.ACTION_DOWN:
                        break;
                    // Dialogs open on finger lift; ACTION_DOWN does nothing, and a mode not listed
                    // below opens no dialog.
                    case MotionEvent.ACTION_UP:
                        switch(getOneControl().getMode()) {
                            case Date:
                                // Reloads the dialog from calendar so it shows the last value set
                                // rather than the value at render time.
                                dialog.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                                dialog.show();
                                break;
                            case Time:
                                dialog1.updateTime(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
                                dialog1.show();
                                break;
                            case DateTime:
                                datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                                if (Build.VERSION.SDK_INT >= 23) {
                                    timePicker.setHour(calendar.get(Calendar.HOUR_OF_DAY));
                                    timePicker.setMinute(calendar.get(Calendar.MINUTE));
                                } else {
                                    timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
                                    timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
                                }
                                dialog2.show();


                                break;
                        }

                        break;
                }
                // Hands the event to the view's own handling, then returns true so the touch
                // counts as consumed.
                v.onTouchEvent(event);
                return true;
            }

        });
    }

    @Override
    protected void bindData() {
        if (getCloudApplication().getEngineVersion()<6) {
            labelView.setText(getViewModel().resolveBindings(getOneControl().getLabel()));
        }

        // rawValue is the key into the view model, and a missing raw value shows an empty field. A
        // blank bound value clears the text but leaves calendar at its previous date.
        String value = rawValue != null ? (String)getViewModel().getValue(rawValue) : "";

        if (StringUtils.isNotBlank(value)) {
            Date date = StringUtils.parseDate(value, dateFormat);
            setDateValue(date);
        } else {
            dateView.setText("");
        }
        // The field only takes input when isInCardDefinition() returns true.
        setEnabled(isInCardDefinition());
    }

    /**
     * Every new date goes through here in a fixed order: display text, then the view model, then
     * the cache. That order makes the next dialog open on the value just shown.
     */
    private void setDateValue(Date date) {
        //1. Set the view-value, with required or overriden format:
        String format = dateFormat;
        if(format==null){ //Format hasn't been set in the raw value, pick it from the mode:
            // For example, a DateTime control with raw value "{Start}" has no '|', so it is
            // formatted with "g", and a Time control gets "t".
            switch(getOneControl().getMode()){
                case Date:
                    format = null;
                    break;
                case Time:
                    format = "t";
                    break;
                case DateTime:
                    format = "g";
                    break;
            }
        }

        dateView.setText(StringUtils.formatDate(date, format));

        //2. Get the view value and change the underlying date-value.
        if (rawValue != null) {
            // The model receives StringUtils.isoFormat output regardless of the display format.
            // Nothing is written when the control has no raw value.
            getViewModel().setValue(rawValue, StringUtils.isoFormat.format(date));
        }

        //3. Cache the date
        calendar.setTime(date);
    }

    /**
     * Calendar.set(year, month, day) only replaces those fields, so hour, minute, second and
     * millisecond keep the moment of the call. month is zero-based, as the picker delivers it.
     */
    private Date createDate(int year, int month, int day ) {
        Calendar c = GregorianCalendar.getInstance();
        c.set(year,month,day);
        return c.getTime();
    }

    /**
     * The date part is the local date on which the epoch instant falls in the default time zone.
     */
    private Date createTime(int hour, int minute) {
        Calendar c = GregorianCalendar.getInstance();
        c.setTimeInMillis(0); //Start from the epoch, so only the time of day is set.
        return applyTimeOfDay(hour, minute, c);
    }

    /**
     * Shared by createTime and createDateTime. It overwrites hour, minute, second and millisecond
     * in c in place and returns the resulting instant.
     */
    private Date applyTimeOfDay(int hour, int minute, Calendar c) {
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0); //Set seconds and millis = 0
        return c.getTime();
    }

    /**
     * Sets the date fields, then lets applyTimeOfDay overwrite the rest, so no part of the current
     * time survives. For example, month 0 with hour 9 and minute 30 gives January of that year and
     * day at 09:30:00.000 local time.
     */
    private Date createDateTime(int year, int month, int day, int hour, int minute) {
        Calendar c = GregorianCalendar.getInstance();
        c.set(year,month,day);
        return applyTimeOfDay(hour, minute, c);
    }

}
