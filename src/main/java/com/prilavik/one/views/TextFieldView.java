/*
 * Renders an editable text box for a TextBoxElement, taking height, password mode, keyboard type
 * and alignment from the control. render configures the EditText once and attaches a
 * TextChangeWatcher with the control and view model. bindData fills the hint, the value and, on
 * older engines, the label from resolved bindings. For the Number keyboard type, render marks a
 * digits-only key listener as pending, and the first bindData installs it with characters that
 * depend on whether the bound field is numeric.
 */
package com.prilavik.one.views;

import android.content.Context;
import android.text.method.DigitsKeyListener;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.prilavik.one.R;
import com.prilavik.one.data.AppDataField;
import com.prilavik.one.data.AppDefinition;
import com.prilavik.one.data.ViewModel;
import com.prilavik.one.control.TextBoxElement;
import com.prilavik.one.utils.StringUtils;
import com.prilavik.one.utils.TextChangeWatcher;

import java.text.DecimalFormatSymbols;

public class TextFieldView extends OneControlView<TextBoxElement> implements FieldView {
    /**
     * When false, the next bind installs a digits-only key listener.
     */
    private boolean numberInput;
    /**
     * Label shown above the text box for engine versions below 6.
     * It is hidden in the layout otherwise.
     */
    private TextView labelView;
    private EditText textBox;

    public TextFieldView(Context context, AppDefinition app, TextBoxElement control, ViewModel viewModel) {
        super(context, app, control, viewModel);
    }

    @Override
    protected void render() {
        inflate(getContext(), R.layout.app_text_field, this);

        setGravity(Gravity.CENTER_VERTICAL);

        textBox = findViewById(R.id.text_box);
        if (getCloudApplication().getEngineVersion()<6) {
            labelView = findViewById(R.id.text_box_label);
            labelView.setVisibility(View.VISIBLE);
        } else {
            textBox.setGravity(getOneControl().getAlignment().toGravity() | Gravity.TOP);
        }
        int lines = getOneControl().getHeight();
        // A height above 1 fixes the box at exactly that many lines; 0 or 1 gives a single line.
        if(lines > 1) {
            textBox.setSingleLine(false);
            textBox.setMinLines(lines);
            textBox.setMaxLines(lines);
            //If the text exceeds the visible lines, keep the parent from intercepting the touch so the text box can scroll.
            textBox.setOnTouchListener( new OnTouchListener( ) {
                public boolean onTouch( View v, MotionEvent event ) {
                    final int action = event.getAction();
                    // Acts only when the content has more lines than are shown, e.g. 8 lines in a
                    // 3-line box. Returning false keeps the EditText's own touch handling.
                    if ( textBox.getLineCount( ) > lines ) {
                        switch ( action & MotionEvent.ACTION_MASK ) {

                            case MotionEvent.ACTION_DOWN:
                            case MotionEvent.ACTION_UP:
                                v.getParent().requestDisallowInterceptTouchEvent(true);
                                break;
                        }
                    }
                    return false;
                }
            } );
        } else {
            textBox.setSingleLine(true);
        }
        if(getOneControl().isPassword()){
            // Runs before the keyboard-type switch, whose setInputType calls replace this value
            // for EMail, Number and Url.
            textBox.setInputType(129);
        }

        numberInput = true; //Default is no keyboard hack
        switch(getOneControl().getKeyboardType()){
            case EMail:
                textBox.setInputType(33); //17 = URL, 33 = Email
                break;
            case Number:
                textBox.setInputType(12290);
                numberInput = false;
                break;
            case Url:
                textBox.setInputType(17);
                break;
        }

        textBox.addTextChangedListener(new TextChangeWatcher(textBox, getOneControl(), getViewModel()));
    }

    @Override
    protected void bindData() {
        String placeholder = getViewModel().resolveBindings(getOneControl().getWatermarkText());
        textBox.setHint(placeholder);

        String text = getOneControl().getText();
        boolean isNumber = false;
        AppDataField f = getViewModel().getField(text);
        // isNumber needs both the Number keyboard type and a bound field whose data type is
        // numeric; a null field gives false.
        if ( getOneControl().getKeyboardType() ==  TextBoxElement.KeyboardType.Number ) {
            isNumber = f != null && f.getDataType().getNumeric();
        }

        setKeyListener(isNumber);
        if (text != null) {
            String textValue = getViewModel().resolveBindings(text);
            if (isNumber) {
                // A blank value formats as 0, and a non-numeric one makes Double.valueOf throw.
                // The focus flag is passed on to StringUtils.formatNumber.
                double input = StringUtils.isNotBlank(textValue) ? Double.valueOf(textValue) : 0;
                textValue = StringUtils.formatNumber(input, textBox.hasFocus());
            }
            textBox.setText(textValue);
            // Puts the cursor after the last character; a null value gives position 0.
            textBox.setSelection(textValue != null ? textValue.length() : 0);
        }

        if (getCloudApplication().getEngineVersion() < 6) {
            String label = getViewModel().resolveBindings(getOneControl().getLabel());
            labelView.setText(label);
        }
    }

    /**
     * Installs the key listener at most once per render, because the first call sets numberInput
     * to true and later binds skip it. For example, a numeric field in a locale whose decimal
     * separator is ',' allows "0123456789-,", while a non-numeric field allows digits, '-', ',',
     * '.' and '+'.
     */
    private void setKeyListener(boolean isNumber){
        if(!numberInput){
            //Set number chars for keyboard:
            DecimalFormatSymbols decSymbols = new DecimalFormatSymbols();
            textBox.setKeyListener(DigitsKeyListener.getInstance("0123456789-"+ (isNumber ? decSymbols.getDecimalSeparator() : ",.+")) );

            numberInput=true;
        }
    }
}
