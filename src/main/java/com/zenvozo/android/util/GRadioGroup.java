package com.zenvozo.android.util;

import android.view.View;
import android.widget.RadioButton;

/**
 * Makes radio buttons that do not share a {@link android.widget.RadioGroup} parent (e.g. buttons
 * in different rows) behave as one group: checking one by a click unchecks the others.
 * <p>
 * It works through the buttons' click listeners, so the buttons' own
 * {@link android.widget.CompoundButton.OnCheckedChangeListener}s stay free for the caller and
 * still hear every change. The group keeps itself alive through those listeners; the instance
 * does not have to be kept.
 */
public class GRadioGroup {

    private final RadioButton[] radios;

    public GRadioGroup(RadioButton[] radios) {
        // Copied, so later writes to the caller's array do not change which buttons the group
        // clears.
        this.radios = radios.clone();
        View.OnClickListener onClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                select((RadioButton) v);
            }
        };
        for (RadioButton radio : this.radios) {
            if (radio != null) {
                radio.setOnClickListener(onClick);
            }
        }
    }

    private void select(RadioButton selected) {
        for (RadioButton radio : radios) {
            // Null slots are skipped, and so is the clicked button, so its change listeners never
            // see it unchecked and then checked again.
            if (radio != null && radio != selected) {
                radio.setChecked(false);
            }
        }
        // Checked last, after the others are cleared, so no listener sees two buttons checked at
        // once.
        selected.setChecked(true);
    }
}
