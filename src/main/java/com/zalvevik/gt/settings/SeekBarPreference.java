/*
 * Builds a seek bar and a value label beneath the standard title and summary, and keeps an int in
 * the preference store. The value flows out through setValue, which stores it, persists it and
 * redraws. onBindView pushes it into the bar each time the row is bound. User drags come back
 * through onProgressChanged, which asks the change listener before accepting. An optional
 * formatter changes only the label text.
 */
package com.zalvevik.gt.settings;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * A preference that picks a whole number with a seek bar. The value is stored as an int; the
 * maximum is the android:max attribute.
 */
public class SeekBarPreference extends Preference implements SeekBar.OnSeekBarChangeListener {

    /**
     * Formats the value shown beside the bar.
     */
    public interface ValueFormatter {
        String format(int value);
    }

    /**
     * Read once from the XML; the bar's range runs from 0 to max.
     */
    private final int max;
    private int value;
    private ValueFormatter valueFormatter;

    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Read straight from the raw attributes by namespace and name, with 100 when absent;
        // android:max="8" gives a bar from 0 to 8.
        max = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "max", 100);
    }

    public void setValue(int value) {
        this.value = value;
        persistInt(value);
        // notifyChanged makes the list rebind the view, so the bar and label show the new value.
        notifyChanged();
    }

    public void setValueFormatter(ValueFormatter valueFormatter) {
        this.valueFormatter = valueFormatter;
        notifyChanged();
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // The android:defaultValue attribute as an int, or 0 when it isn't set.
        return a.getInt(index, 0);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        // getPersistedInt falls back to the field, which is still 0 at this point; setValue then
        // persists the result again.
        setValue(restorePersistedValue ? getPersistedInt(value) : (Integer) defaultValue);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        Context context = getContext();
        LinearLayout row = new LinearLayout(context);
        row.addView(new SeekBar(context), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        row.addView(new TextView(context));

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        // The superclass view comes first, so child 1 is the bar row that onBindView looks up.
        layout.addView(super.onCreateView(parent));
        layout.addView(row);
        return layout;
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        // Child 1 is the row from onCreateView: the seek bar at 0 and the label at 1.
        ViewGroup row = (ViewGroup) ((ViewGroup) view).getChildAt(1);
        SeekBar seekBar = (SeekBar) row.getChildAt(0);
        // The listener is detached while the bar is set up, so the programmatic setProgress can't
        // call back into this preference.
        seekBar.setOnSeekBarChangeListener(null);
        seekBar.setMax(max);
        seekBar.setProgress(value);
        seekBar.setOnSeekBarChangeListener(this);
        ((TextView) row.getChildAt(1)).setText(valueFormatter != null ? valueFormatter.format(value) : String.valueOf(value));
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Programmatic changes and repeats of the current value are ignored, so moving the bar
        // back below does not loop.
        if (!fromUser || progress == value) {
            return;
        }
        if (callChangeListener(progress)) {
            setValue(progress);
        } else {
            // A rejected change puts the thumb back on the stored value: if the listener refuses 7
            // while the value is 3, the bar shows 3 again.
            seekBar.setProgress(value);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
