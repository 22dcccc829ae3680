/*
 * Keeps the real value in a field beside the integer progress. setRange recomputes the bar's max
 * and reapplies the value, and setRealValue clamps if asked and moves the bar. onProgressChanged
 * turns progress back into a value and reports it to the listener.
 */
package org.dorrivo.tk.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * A SeekBar over a real range. The bar moves in steps of 10^-decimals from min, so with 0 decimals
 * a progress of 13 is the value min + 13. A value set through setRealValue is kept exactly, while
 * the bar shows the nearest step.
 */
public class RealSlider extends SeekBar implements SeekBar.OnSeekBarChangeListener {

    public interface OnRealValueChangeListener {
        void onRealValueChanged(SeekBar seekBar, double value, boolean fromUser);
    }

    private double min = 0;
    private double max = 100;
    /**
     * Equals 10^-decimals; with 2 decimals it is 0.01, so a range of 0..1 gives the bar a max of
     * 100.
     */
    private double step = 1;
    private boolean clamp = true;
    private double value = 0;
    private OnRealValueChangeListener listener;

    public RealSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnSeekBarChangeListener(this);
    }

    /**
     * With clamp set, setRealValue keeps values within min..max.
     */
    public void setRange(double min, double max, int decimals, boolean clamp) {
        this.min = min;
        this.max = max;
        this.step = Math.pow(10, -decimals);
        this.clamp = clamp;
        // Example: min 2, max 5 and 1 decimal give (5 - 2) / 0.1 = 30 steps.
        setMax((int) Math.round((max - min) / step));
        setRealValue(value);
    }

    public void setOnRealValueChangeListener(OnRealValueChangeListener listener) {
        this.listener = listener;
    }

    public void setRealValue(double realValue) {
        value = clamp ? Math.max(min, Math.min(max, realValue)) : realValue;
        setProgress((int) Math.round((value - min) / step));
    }

    public double getRealValue() {
        return value;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // A move of the bar itself, or a setProgress call, gives the step's value.
        if (fromUser || Math.round((value - min) / step) != progress) {
            value = min + progress * step;
        }
        if (listener != null) {
            listener.onRealValueChanged(this, value, fromUser);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
