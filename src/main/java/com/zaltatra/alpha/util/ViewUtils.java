/*
 * View setup helpers: undoing system font scaling on TextViews, wiring SeekBars and Spinners found
 * by id to listeners or string-array adapters, and sizing a dialog window as a fraction of the
 * display. Each init method looks the view up, configures it and returns it; the id must refer to
 * a view of the expected class or the cast throws.
 */
package com.zaltatra.alpha.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.zaltatra.alpha.R;
import com.zaltatra.alpha.view.SeekBarProgressUpdater;
import com.zaltatra.alpha.view.SimpleOnSeekBarChangeListener;
import com.zaltatra.alpha.view.SpinnerAdapter;

public class ViewUtils
{
    /**
     * The current size is in pixels and setTextSize(float) takes sp, which is multiplied back by
     * scaledDensity, so the net effect divides the pixel size by fontScale: a 30 px text at
     * fontScale 1.5 becomes 20 px. Calling it twice shrinks the text twice; any exception is
     * swallowed.
     */
    public static void scaleTextSize(Resources resources, TextView... textViews)
    {
        try
        {
            // Scale text size, if needed
            float fontScale = resources.getConfiguration().fontScale;
            if (fontScale != 1)
            {
                for (TextView textView : textViews)
                {
                    float scaledDensity = resources.getDisplayMetrics().scaledDensity;
                    float newTextSize = textView.getTextSize() / (scaledDensity * fontScale);
                    textView.setTextSize(newTextSize);
                }
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * The progress updater is handed to a SimpleOnSeekBarChangeListener, which becomes the
     * SeekBar's listener.
     */
    public static SeekBar initSeekBar(View parentView, int seekBarViewId, int progress, int max,
            SeekBarProgressUpdater progressUpdater)
    {
        SeekBar seekBar = (SeekBar) parentView.findViewById(seekBarViewId);
        // Max goes first: progress above the default max (100) would be clamped to it.
        seekBar.setMax(max);
        seekBar.setProgress(progress);
        seekBar.setOnSeekBarChangeListener(new SimpleOnSeekBarChangeListener(
                progressUpdater));
        return seekBar;
    }

    /**
     * Looks the SeekBar up in the activity's content view and sets the listener as given, with the
     * same max-before-progress order.
     */
    public static SeekBar initSeekBar(Activity parentActivity, int seekBarViewId, int progress,
            int max, SeekBar.OnSeekBarChangeListener onSeekBarChangeListener)
    {
        SeekBar seekBar = (SeekBar) parentActivity.findViewById(seekBarViewId);
        seekBar.setMax(max);
        seekBar.setProgress(progress);
        seekBar.setOnSeekBarChangeListener(onSeekBarChangeListener);
        return seekBar;
    }

    /**
     * The closed spinner uses the app's simple_spinner_item layout and the open list the platform
     * dropdown layout; entries come from the string-array resource.
     */
    public static Spinner initSpinner(Activity parentActivity, int spinnerViewId,
            int spinnerResourceId)
    {
        Spinner spinner = (Spinner) parentActivity.findViewById(spinnerViewId);
        String[] spinnerEntries = parentActivity.getResources().getStringArray(spinnerResourceId);
        SpinnerAdapter adapter = new SpinnerAdapter(parentActivity, R.layout.simple_spinner_item,
                spinnerEntries);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        return spinner;
    }

    /**
     * The spinner is found in parentView, for layouts outside the activity's content view, while
     * the string array is still read from the activity's resources.
     */
    public static Spinner initSpinner(Activity parentActivity, View parentView, int spinnerViewId,
            int spinnerResourceId)
    {
        Spinner spinner = (Spinner) parentView.findViewById(spinnerViewId);
        String[] spinnerEntries = parentActivity.getResources().getStringArray(spinnerResourceId);
        SpinnerAdapter adapter = new SpinnerAdapter(parentActivity, R.layout.simple_spinner_item,
                spinnerEntries);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        return spinner;
    }

    /**
     * Multipliers are fractions of the default display size; a value of 0 or less leaves that
     * dimension as it is. Height 0.8 on a 1920 px display gives 1536 px.
     */
    public static void resizeDialog(Dialog dialog, float heightMultiplier, float widthMultiplier)
    {
        Context dialogContext = dialog.getContext();
        Window dialogWindow = dialog.getWindow();
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) dialogContext
                .getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(metrics);
        WindowManager.LayoutParams layoutParams = dialogWindow.getAttributes();
        if (heightMultiplier > 0f)
        {
            layoutParams.height = (int) (metrics.heightPixels * heightMultiplier);
        }
        if (widthMultiplier > 0f)
        {
            layoutParams.width = (int) (metrics.widthPixels * widthMultiplier);
        }
        dialogWindow.setAttributes(layoutParams);
    }
}
