/*
 * Records a camera video into a timestamped MP4 after a spoken countdown. onCreateView creates the
 * MediaRecorder and registers for surface events. surfaceCreated opens the camera, starts the
 * preview and configures and prepares the recorder. surfaceChanged waits one second, speaks a
 * prompt, and when the prompt finishes starts a one-second timer whose handler counts down the
 * number shown in progress. At zero, the handler starts recording, swaps the controls and starts
 * the blinking dot and the chronometer. Save keeps the file and announces it to the media scanner,
 * while discard or loss of the surface stops recording and deletes it. The host must implement
 * OnVideoFragment.
 */
package com.example.uitest.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.example.uitest.MainActivity;
import com.example.uitest.OnGoogleTtsFinished;
import com.pzlapps.bipit.R;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class VideoRecordFragment extends Fragment implements SurfaceHolder.Callback {

    private OnVideoFragment callback;
    private Camera mCamera;
    private Camera.Parameters parameters;
    SurfaceHolder holder;
    ImageView redDot;
    MediaRecorder recorder;
    private TextView progress;
    TextView secondsTv, videoIn;
    ImageButton cancelVideo;
    Chronometer chronometer;
    LinearLayout videoTimerLayout;
    LinearLayout cancelSaveLayout;
    /**
     * True from recorder.start() until the recorder is stopped. It keeps the countdown from
     * starting the recorder twice and tells surfaceDestroyed to discard the file.
     */
    boolean recording = false;
    /**
     * Set in initRecorder to the same path given to the recorder, and deleted when a recording is
     * discarded.
     */
    File file;
    Timer video_timer = null;
    /**
     * Each tick decrements the number shown in progress. For example, if progress shows 3, the
     * first tick speaks and shows "2", the next speaks and shows "1", and the third reaches 0 and
     * starts recording instead of updating the text.
     */
    public Handler videoTimerHandler = new Handler() {
        public void handleMessage(Message msg) {
            try {
                // parseInt throws if progress does not hold an integer. The catch below then drops
                // any queued ticks.
                int num = Integer.parseInt(progress.getText().toString()) - 1;
                if (num == 2) {
                    MainActivity.textToSpeach("2", getActivity().getApplicationContext(), null, null, null);
                } else if (num == 1) {
                    MainActivity.textToSpeach("1", getActivity().getApplicationContext(), null, null, null);
                }
                if (num == 0) {
                    MainActivity.numOfAdDisplayAcions += 2;
                    // A tick that arrives after recording has started is ignored.
                    if (recording) {
                        return;
                    } else {
                        // A recorder that failed to prepare throws here, before anything shows
                        // that it records.
                        recorder.start();
                        video_timer.purge();
                        video_timer.cancel();
                        cancelVideo.setVisibility(View.INVISIBLE);
                        videoTimerLayout.setVisibility(View.INVISIBLE);
                        cancelSaveLayout.setVisibility(View.VISIBLE);
                        recording = true;
                        startTimer();
                        chronometer.start();
                        // setBase after start makes the elapsed time count from zero at this
                        // moment.
                        chronometer.setBase(SystemClock.elapsedRealtime());
                    }
                } else {
                    progress.setText(Integer.valueOf(num).toString());
                }
            } catch (Exception e) {
                e.printStackTrace();
                videoTimerHandler.removeCallbacksAndMessages(null);
            }
        }
    };
    Timer timer = null;
    boolean redDotVisible = false;
    /**
     * Alternates between clearing and showing the red dot on each one-second tick, so the dot
     * blinks with a two-second period while recording.
     */
    public Handler timerHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            if (redDotVisible) {
                redDot.setImageDrawable(null);
            } else {
                redDot.setImageDrawable(getResources().getDrawable(R.drawable.red_dot));
            }
            redDotVisible = !redDotVisible;
        }
    };
    /**
     * Holds the delayed voice prompt. It is cleared in surfaceChanged and surfaceDestroyed.
     */
    Handler video_handler = new Handler();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Both onAttach overloads cast the host, so a host that does not implement OnVideoFragment
        // throws ClassCastException.
        callback = (OnVideoFragment) context;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        callback = (OnVideoFragment) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Hides the action bar while recording. surfaceDestroyed shows it again, and hosts without
        // an action bar are ignored through the caught NullPointerException.
        try {
            ((AppCompatActivity) getActivity()).getSupportActionBar().hide();
        } catch (NullPointerException e) {
        }
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_video, container, false);
        redDot = (ImageView) root.findViewById(R.id.red_dot);
        // One recorder is created per view. It is configured in surfaceCreated and released in
        // surfaceDestroyed.
        recorder = new MediaRecorder();
        SurfaceView cameraView = (SurfaceView) root.findViewById(R.id.surfaceView);
        holder = cameraView.getHolder();
        holder.addCallback(this);
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        progress = (TextView) root.findViewById(R.id.progress);
        secondsTv = (TextView) root.findViewById(R.id.seconds_tv);
        videoIn = (TextView) root.findViewById(R.id.video_in);
        videoTimerLayout = (LinearLayout) root.findViewById(R.id.video_timer_layout);
        chronometer = (Chronometer) root.findViewById(R.id.chronometer);

        // in case of Hebrew use the Alef bold font
        final String hebrewCode = "iw";
        if (Locale.getDefault().getLanguage().equals(hebrewCode)) {
            Typeface boldFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/alef_bold.ttf");
            progress.setTypeface(boldFont);
            secondsTv.setTypeface(boldFont);
            videoIn.setTypeface(boldFont);
        }

        //cancel video button
        ImageButton discardVideoIbtn = (ImageButton) root.findViewById(R.id.cancel_photo_button);
        discardVideoIbtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Stopping finalizes the file before it is deleted. The host is told through
                // onVideoTaken, and then the fragment is removed.
                recorder.stop();
                recording = false;
                file.delete();
                Toast.makeText(getActivity(), getString(R.string.video_cancelled), Toast.LENGTH_LONG).show();
                callback.onVideoTaken();
                getActivity().getSupportFragmentManager().beginTransaction().remove(VideoRecordFragment.this).commit();
            }
        });
        //save video button
        ImageButton saveVideoIbtn = (ImageButton) root.findViewById(R.id.save_photo_button);
        saveVideoIbtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                recorder.stop();
                recording = false;

                // The scan broadcast for the new file lets media apps list it.
                Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                Uri contentUri = Uri.fromFile(file);
                mediaScanIntent.setData(contentUri);
                getActivity().sendBroadcast(mediaScanIntent);
                Toast.makeText(getActivity(), getString(R.string.video_saved), Toast.LENGTH_LONG).show();
                getActivity().getSupportFragmentManager().beginTransaction().remove(VideoRecordFragment.this).commit();
                callback.onVideoTaken();
            }
        });

        cancelSaveLayout = (LinearLayout) root.findViewById(R.id.save_cancel_layout);
        cancelVideo = (ImageButton) root.findViewById(R.id.close_take_video);
        // This button is visible only before recording starts. It just removes the fragment, and
        // surfaceDestroyed then releases the camera and recorder.
        cancelVideo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().beginTransaction().remove(VideoRecordFragment.this).commit();
            }
        });
        return root;
    }

    /**
     * The first tick is sent with no delay, so the countdown begins as soon as the prompt ends,
     * then repeats every 1000 ms.
     */
    private void startVideoTimer() {
        //start timer
        video_timer = new Timer();
        video_timer.scheduleAtFixedRate(new TimerTask() {
            public void run() {
                videoTimerHandler.obtainMessage(1).sendToTarget();
            }
        }, 0, 1000);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Drives the blinking dot through timerHandler. It is cancelled in surfaceDestroyed.
     */
    private void startTimer() {
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            public void run() {
                timerHandler.obtainMessage(1).sendToTarget();
            }
        }, 0, 1000);
    }

    /**
     * The order follows MediaRecorder's rules. The camera is unlocked before it is handed over,
     * and the sources are set before setProfile, which sets the output format, encoders and frame
     * size. The output file is set before prepareRecorder.
     */
    private void initRecorder() {

        mCamera.unlock();
        recorder.setCamera(mCamera);
        recorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
        recorder.setVideoSource(MediaRecorder.VideoSource.DEFAULT);
        CamcorderProfile cpHigh = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
        recorder.setProfile(cpHigh);

        // The 14-digit second-resolution timestamp means two recordings started in the same second
        // get the same name.
        SimpleDateFormat s = new SimpleDateFormat("yyyyMMddHHmmss");
        String fileName = "Video_" + s.format(new Date());
        String storageDir = Environment.getExternalStorageDirectory().toString();
        // The mkdir result is not checked. An existing folder is simply reused.
        new File(storageDir + "/bipit_videos").mkdir();
        file = new File(storageDir + "/bipit_videos", fileName + ".mp4");
        recorder.setOutputFile(storageDir + "/bipit_videos/" + fileName + ".mp4");
    }

    private void prepareRecorder() {

        // The preview surface must be set before prepare. A failed prepare is only logged and
        // leaves the recorder unprepared.
        recorder.setPreviewDisplay(holder.getSurface());
        try {
            recorder.prepare();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        // Camera.open() opens the first back-facing camera. The 90-degree rotation shows the
        // preview in portrait.
        mCamera = Camera.open();
        mCamera.setDisplayOrientation(90);

        // The parameters are read and written back unchanged.
        parameters = mCamera.getParameters();
        mCamera.setParameters(parameters);

        try {
            mCamera.setPreviewDisplay(surfaceHolder);
        } catch (IOException e) {
            // If the preview cannot be attached, the camera is released and the recorder is left
            // unconfigured.
            mCamera.release();
            mCamera = null;
            return;
        }
        // The preview starts before initRecorder unlocks the camera for the recorder.
        mCamera.startPreview();
        initRecorder();
        prepareRecorder();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

        // surfaceChanged can fire more than once. Clearing pending runnables means only the last
        // change schedules the prompt, one second later.
        video_handler.removeCallbacksAndMessages(null);
        video_handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                String language = Locale.getDefault().getLanguage();
                // Either path starts the countdown only when the prompt finishes. The googleTTS
                // path for non-Hebrew languages uses OnGoogleTtsFinished, and the other path uses
                // a MediaPlayer completion listener.
                if (MainActivity.googleTTS && !language.equals("iw")) {
                    MainActivity.textToSpeach(getString(R.string.video_prefix_voice), getActivity().getApplicationContext(), new OnGoogleTtsFinished() {
                        @Override
                        public void onSpeakDone() {
                            startVideoTimer();
                        }
                    }, null, null);
                } else {
                    MainActivity.textToSpeach(getString(R.string.video_prefix_voice), getActivity().getApplicationContext(),
                            new MediaPlayer.OnCompletionListener() {

                                @Override
                                public void onCompletion(MediaPlayer mp) {
                                    // The completion listener resets and releases the player that
                                    // played the prompt before starting the countdown.
                                    mp.reset();
                                    mp.release();
                                    startVideoTimer();
                                }
                            }, null, null);
                }
            }
        }, 1000);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // Pending countdown ticks and any delayed prompt are dropped first, so neither fires after
        // the surface is gone.
        if (videoTimerHandler != null) {
            videoTimerHandler.removeCallbacksAndMessages(null);
        }
        if (video_handler != null) {
            video_handler.removeCallbacksAndMessages(null);
        }
        // A recording cut off by losing the surface is discarded, just as the cancel button does.
        // The recorder and its chronometer stop before the camera it records from is released.
        if (recording) {
            chronometer.stop();
            recorder.stop();
            recording = false;
            file.delete();
            Toast.makeText(getActivity(), getString(R.string.video_cancelled), Toast.LENGTH_LONG).show();
            callback.onVideoTaken();
        }
        // The camera is released here only if surfaceCreated opened it successfully.
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
        recorder.release();
        // Stops the blinking timer if recording had started it.
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
        try {
            ((AppCompatActivity) getActivity()).getSupportActionBar().show();
        } catch (NullPointerException e) {
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops countdown ticks, then removes the fragment. commitAllowingStateLoss lets the
        // removal go through even after the activity has saved its state.
        if (video_timer != null) {
            video_timer.cancel();
            video_timer.purge();
            video_timer = null;
        }
        getActivity().getSupportFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
    }

    /**
     * onVideoTaken is called after a save, a discard, or a recording lost with the surface.
     */
    public interface OnVideoFragment {
        void onVideoTaken();
    }
}
