/*
 * Counts down once per second from the number shown in the seconds text view, starts
 * VoiceActivateService near the end, then closes. A Timer fires on a background thread each second
 * and posts a message to timerHandler, which runs on the main looper and updates the view. onPause
 * cancels the timer, and onResume restarts it from the value shown.
 */
package com.example.uitest;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.TextView;

import com.pzlapps.bipit.R;

import java.util.Timer;
import java.util.TimerTask;

public class VoiceActiveActivity extends BaseActivity {

    TextView secondsTv;
    Timer timer;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voice_active);
        secondsTv = (TextView)findViewById(R.id.seconds_tv);
    }

    @Override
    protected void onResume() {
        super.onResume();
        startTimer();
    }

    @Override
    public void onPause() {
        super.onPause();
        if(timer != null){
            timer.cancel();
            timer.purge();
            timer = null;
        }
    }

    public Handler timerHandler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            try {
                // Example: with "3" shown, the first tick, fired at once, shows 2. The next tick
                // reaches 1 and starts the service, and the third reaches 0 and finishes. Text
                // that cannot be parsed is ignored by the catch.
                int seconds = Integer.parseInt(secondsTv.getText().toString()) - 1;
                if (seconds == 1) {
                    Intent intent = new Intent(VoiceActiveActivity.this, VoiceActivateService.class);
                    startService(intent);

                }
                if (seconds == 0) {
                    timer.cancel();
                    timer.purge();
                    finish();
                } else {
                    secondsTv.setText(Integer.valueOf(seconds).toString());
                }
            }
            catch (Exception ex){

            }
        }
    };

    private void startTimer() {
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask(){ @Override     public void run() {timerHandler.obtainMessage(1).sendToTarget();}}, 0, 1000);
    }
}
