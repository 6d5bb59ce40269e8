package com.prinotra.android.BestieCam;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class TimerView extends TextView {
    public interface TimerListener {
        void onCountDown(int left);
        void onTimeUp();
    }

    private TimerListener listener;

    public TimerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTimerListener(TimerListener listener) { this.listener = listener; }
    public void startTimer(int seconds) { }
    public void stopTimer() { }
}
