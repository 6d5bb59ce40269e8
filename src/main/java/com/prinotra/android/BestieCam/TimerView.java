package com.prinotra.android.BestieCam;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * A countdown shown over the camera preview: it shows the seconds left, tells its listener each
 * second and at zero, then hides.
 */
public class TimerView extends TextView {
    public interface TimerListener {
        void onCountDown(int left);
        void onTimeUp();
    }

    private TimerListener listener;
    private int left = 0;

    //-- One tick a second: the count goes down, and at zero the view hides and the time is up.
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // With seconds at 1 or less, the first tick ends the count, so onTimeUp still comes
            // one second after the start.
            left--;
            if (left > 0) {
                showLeft();
                postDelayed(this, 1000);
            }
            else {
                setVisibility(GONE);
                if (listener != null) listener.onTimeUp();
            }
        }
    };

    public TimerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        setTextSize(64);
    }

    public void setTimerListener(TimerListener listener) { this.listener = listener; }

    public void startTimer(int seconds) {
        // Drops a tick still posted, so a restart doesn't leave two ticks counting down at once.
        removeCallbacks(tick);
        left = seconds;
        setVisibility(VISIBLE);
        // The listener hears the starting value too, before the first tick.
        showLeft();
        postDelayed(tick, 1000);
    }

    //-- Stops a running count without onTimeUp.
    public void stopTimer() {
        // Only the posted tick is dropped; onTimeUp never follows a stop.
        removeCallbacks(tick);
        left = 0;
        setVisibility(GONE);
    }

    private void showLeft() {
        setText(String.valueOf(left));
        if (listener != null) listener.onCountDown(left);
    }
}
