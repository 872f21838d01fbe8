/*
 * Feeds a spinner from a list-valued field of a ViewModel, with an extra first row that shows a
 * hint. After bind reads the list, the display member and the hint, getView and getDropDownView
 * build one TextView per row. String items show as they are, and ViewModel items show the text
 * resolved from the display member. Position 0 is always the hint row, and position p from 1
 * upward maps to list index p - 1.
 */
package com.prilavik.one.pager;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.prilavik.one.R;
import com.prilavik.one.control.DropdownControl;
import com.prilavik.one.data.AppDataField;
import com.prilavik.one.data.ViewModel;
import com.prilavik.one.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class FieldSpinnerAdapter extends BaseAdapter {

    private LayoutInflater inflater;

    private List<?> items;

    private String fieldKey;
    private String selectedKey;
    private String hint;
    private int gravity = Gravity.START;

    public FieldSpinnerAdapter(DropdownControl control, Context context) {
        // Fixed at construction; bind looks up the field with this name on each call.
        this.fieldKey = control.getDataSource();
        this.inflater = LayoutInflater.from(context);
    }

    public void bind(DropdownControl control, ViewModel model) {
        selectedKey = control.getDisplayMember();

        // An empty display member counts as none, so ViewModel rows then show empty text.
        if (selectedKey != null && selectedKey.isEmpty())
            selectedKey = null;

        boolean doNotify = false;
        boolean initEmpty = isEmpty();

        if (StringUtils.hasText(fieldKey)) {
            AppDataField field = model.getField(fieldKey);
            // Returns before the hint is resolved when the field is missing or not nullable.
            if (field == null || !field.isNullable())
                return;

            Object value = field.getValue();

            // Compares references: a new list instance triggers notifyDataSetChanged, but the same
            // instance with changed contents does not.
            if (items != value) {
                // The value must be an ArrayList or null, otherwise this cast throws
                // ClassCastException.
                items = (ArrayList<?>) value;
                // Notifies whenever the bound list instance changes.
                doNotify = true;
            }

            if (doNotify) {
                notifyDataSetChanged();
            }
        }

        if (control.getWatermarkText() != null && !control.getWatermarkText().isEmpty()) {
            hint = model.resolveBindings(control.getWatermarkText());
        }
    }

    @Override
    public int getCount() {
        // One more than the list size because of the hint row: 3 items give 4 rows, and no list
        // gives only the hint.
        return items != null ? items.size() + 1 : 1;
    }

    @Override
    public Object getItem(int position) {
        if (position == 0)
            return null;
        // Shifted past the hint row, so position 2 returns items.get(1).
        return items.get(position - 1);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void setGravity(int gravity) {
        this.gravity = gravity;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return createItemView(position, convertView, parent, true);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = createItemView(position, convertView, parent, false);
        // Padding is removed only in the closed spinner, not in the dropdown rows.
        view.setPadding(0, 0, 0, 0);
        return view;
    }

    private View createItemView(int position, View convertView, ViewGroup parent, boolean dropdown) {
        TextView view = (TextView) inflater.inflate(R.layout.spinner_item, parent, false);

        view.setGravity(gravity);

        String text = "";

        if (position == 0) {
            //Watermark
            if (dropdown) {
                // Collapse the first item so it is not shown in the dropdown view
                view.setHeight(0);
                view.setVisibility(View.GONE);
            }

            // Shown only because the text set below stays empty for this row.
            view.setHint(hint);
        } else {
            Object item = items.get(position - 1);
            // Items that are neither String nor ViewModel get empty text.
            if (item instanceof String) {
                text = (String) item;
            } else if (item instanceof ViewModel) {
                if (selectedKey != null) {
                    text = ((ViewModel) item).resolveBindings(selectedKey);
                }
            }
        }

        view.setText(text);

        return view;
    }
}
