/*
 * Keeps one launcher-icon button floating over other apps, pinned to the top-left corner, for as
 * long as this service is alive. onCreate builds the button and adds it to the window manager, and
 * onDestroy removes it, so the overlay exists only between those two calls. Tapping it brings
 * MainActivity forward. The service cannot be bound.
 */
package com.example.uitest;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.pzlapps.bipit.R;

/**
 * The floating widget: a small button over other apps while MainActivity is in the background.
 * A tap opens MainActivity.
 */
public class FloatingViewService extends Service {

    /**
     * Obtained in onCreate and used again in onDestroy to remove the same view.
     */
    private WindowManager windowManager;
    private View floatingView;

    @Override
    public void onCreate() {
        super.onCreate();
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        ImageView button = new ImageView(this);
        button.setImageResource(R.drawable.ic_launcher);
        button.setContentDescription(getString(R.string.app_name));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(FloatingViewService.this, MainActivity.class);
                // A service is not an activity, so the launch needs NEW_TASK. SINGLE_TOP reuses a
                // MainActivity already on top instead of stacking a second one.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
        });
        // From Android O an overlay must use TYPE_APPLICATION_OVERLAY; older versions use
        // TYPE_PHONE. FLAG_NOT_FOCUSABLE leaves key input with the app underneath, and TRANSLUCENT
        // keeps the icon's transparent areas see-through.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        // Gravity alone places the window, with no offsets, so the button sits in the top-start
        // corner.
        params.gravity = Gravity.TOP | Gravity.START;
        floatingView = button;
        windowManager.addView(floatingView, params);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // floatingView is null only if onCreate never got as far as assigning it.
        if (floatingView != null) {
            windowManager.removeView(floatingView);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
