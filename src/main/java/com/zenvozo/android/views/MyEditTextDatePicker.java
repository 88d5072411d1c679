package com.zenvozo.android.views;

import android.app.DatePickerDialog;
import android.content.Context;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;

import java.text.DateFormat;
import java.util.Calendar;

/**
 * Makes an EditText a date field: tapping it (or focusing it) opens a date picker instead of the
 * keyboard, and the picked date is written into the field and kept as a Calendar.
 */
public class MyEditTextDatePicker implements View.OnClickListener, View.OnFocusChangeListener,
        DatePickerDialog.OnDateSetListener {

    private final Context context;
    private final EditText _editText;
    /**
     * Starts at the current date and time. The picker opens there until a date is picked.
     */
    private final Calendar calendar = Calendar.getInstance();

    public MyEditTextDatePicker(Context context, EditText editText) {
        this.context = context;
        this._editText = editText;
        // The field only takes dates from the picker.
        _editText.setFocusableInTouchMode(false);
        // Without long click there is no paste or selection menu to put typed text in.
        _editText.setLongClickable(false);
        _editText.setOnClickListener(this);
        // Focus can still come from a keyboard or D-pad, and then it opens the picker.
        _editText.setOnFocusChangeListener(this);
    }

    /**
     * The picked date; today until a date is picked.
     */
    public Calendar getCalendar() {
        return calendar;
    }

    public EditText get_editText() {
        return _editText;
    }

    @Override
    public void onClick(View v) {
        showPicker();
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            showPicker();
        }
    }

    private void showPicker() {
        new DatePickerDialog(context, this,
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        calendar.set(Calendar.YEAR, year);
        // month is 0-based, as in Calendar, so it is stored unchanged. The time of day keeps its
        // value from creation.
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        // Medium date style in the default locale. Only the text is set, so the field never holds
        // typed input.
        _editText.setText(DateFormat.getDateInstance(DateFormat.MEDIUM).format(calendar.getTime()));
    }
}
