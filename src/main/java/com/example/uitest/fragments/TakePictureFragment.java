/*
 * Shows a camera preview, announces a countdown aloud, then takes and saves a photo. The
 * SurfaceHolder callbacks drive the camera: surfaceCreated opens it, and surfaceChanged starts the
 * preview and, one second later, speaks the announcement whose completion starts the Timer.
 * surfaceDestroyed releases the camera. The Timer posts a message each second to timerHandler,
 * which counts down the progress text, speaks "2" and "1", and at zero calls takePicture. The
 * picture callback writes the JPEG to external storage, has the media scanner index it, removes
 * the fragment and reports onPictureTaken.
 */
package com.example.uitest.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.example.uitest.MainActivity;
import com.example.uitest.OnGoogleTtsFinished;
import com.pzlapps.bipit.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class TakePictureFragment extends Fragment implements
		SurfaceHolder.Callback
{

	/**
	 * Implemented by the host, which is told once the photo has been written and the fragment
	 * removed.
	 */
	public interface OnTakePictureFragment
	{
		public void onPictureTaken();
	}

	private OnTakePictureFragment callback;

	/**
	 * Both overloads cast the host, so a host without OnTakePictureFragment fails with
	 * ClassCastException on attach.
	 */
	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		callback = (OnTakePictureFragment) context;
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		callback = (OnTakePictureFragment) activity;
	}

	private Camera.Parameters parameters;
	private Bitmap bmp;
	private static byte[] photoData;
	private SurfaceHolder sHolder;
	private Camera mCamera;
	private TextView progress;
	private SurfaceView sv;
	private ImageView iv_image;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		
		// If the host has no support action bar, getSupportActionBar() returns null, and the
		// NullPointerException is ignored so the preview still opens.
		try
		{
			AppCompatActivity activity = (AppCompatActivity) getActivity();
			activity.getSupportActionBar().hide();
		}
		catch (NullPointerException e)
		{
		}
		ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_take_picture, container, false);
		sv = (SurfaceView)  rootView.findViewById(R.id.surfaceView);
		sHolder = sv.getHolder();
		// Registering this fragment as the holder's callback is what opens the camera; the surface
		// events, not lifecycle methods, drive it.
		sHolder.addCallback(this);
		// SURFACE_TYPE_PUSH_BUFFERS is the surface type older platforms need for a Camera preview;
		// newer platforms ignore this setting.
		sHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
				
		progress = (TextView) rootView.findViewById(R.id.progress);
		final TextView seconds = (TextView) rootView.findViewById(R.id.seconds_tv);
		final TextView photoIn = (TextView) rootView.findViewById(R.id.photo_in);
		
		String language = Locale.getDefault().getLanguage();
    	if (language.equals("iw")) {
    		Typeface btnFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/alef_bold.ttf");
    		progress.setTypeface(btnFont);
    		seconds.setTypeface(btnFont);
    		photoIn.setTypeface(btnFont);
    	}
				
		ImageButton cancelbtn = (ImageButton) rootView.findViewById(R.id.close_take_photo);
		cancelbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Removing the fragment takes its surface away, so surfaceDestroyed releases the
				// camera and clears any pending announcement.
				getActivity().getSupportFragmentManager().beginTransaction().remove(TakePictureFragment.this).commit();
			}
		});
		
		
		return rootView;
	}

	Timer timer = null;

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height)
	{
		// The parameters are read and written back unchanged before the preview starts.
		parameters = mCamera.getParameters();

	    mCamera.setParameters(mCamera.getParameters());

		mCamera.startPreview();
		
		// surfaceChanged can fire more than once, so earlier posts are cleared first and only one
		// delayed announcement stays pending.
		handler.removeCallbacksAndMessages(null);
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				
			
				// googleTTS under a non-Hebrew locale reports completion through
				// OnGoogleTtsFinished; every other case plays through a MediaPlayer whose listener
				// releases it. Either way, the countdown begins only after the phrase finishes.
				if(MainActivity.googleTTS && !Locale.getDefault().getLanguage().equals("iw")){
					MainActivity.textToSpeach(getString(R.string.taking_picture_in_3_voice), 
			    			getActivity().getApplicationContext(), 
			    			new OnGoogleTtsFinished() {
			    				
			    				@Override
			    				public void onSpeakDone() {
			    					startTimer();
			    				}
			    			},
			    			null, null);
			    	}else{
			    		MainActivity.textToSpeach(getString(R.string.taking_picture_in_3_voice), 
			    								  getActivity().getApplicationContext(), 
			    								  new MediaPlayer.OnCompletionListener() {
			    							
			    									@Override
			    									public void onCompletion(MediaPlayer mp) {
			    										mp.reset();
			    										mp.release();
			    										startTimer();
			    									}
			    								},
			    								  null, null);
			    	}
			}
		}, 1000);
		
	    
	}
	
	/**
	 * Holds the one-second delayed announcement, and both surface callbacks clear it so an old
	 * post cannot start another countdown.
	 */
	Handler handler = new Handler();

	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		mCamera = Camera.open();
		mCamera.setDisplayOrientation(90);
		try {
			mCamera.setPreviewDisplay(holder);
		} catch (IOException e) {
			mCamera.release();
			mCamera = null;
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		mCamera.stopPreview();
		mCamera.release();
		mCamera = null;
		
		try{
			AppCompatActivity activity = (AppCompatActivity) getActivity();
			activity.getSupportActionBar().show();
		}
		catch (NullPointerException e) {}
		
		
		handler.removeCallbacksAndMessages(null);
		
		
	}

	
	/**
	 * Worked example from the text "3": the first tick is immediate, shows 2 and speaks "2"; the
	 * next shows 1 and speaks "1". The third tick, about two seconds after the timer starts, takes
	 * the picture while the text stays at 1. Exceptions are swallowed, so a tick after the camera
	 * or activity is gone does nothing.
	 */
	public Handler timerHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			try{
				int sec = Integer.parseInt(progress.getText().toString());
				sec--;
				if(sec == 2){
					MainActivity.textToSpeach("2", getActivity().getApplicationContext(), 
							null,
							null, null);
				}
				else if(sec == 1){
					MainActivity.textToSpeach("1", getActivity().getApplicationContext(), 
							null,
							null, null);
				}
				if (sec == 0)
				{
					MainActivity.numOfAdDisplayAcions +=2;
					// Further ticks stop before the capture starts.
					timer.cancel();
					mCamera.takePicture(null, null, new Camera.PictureCallback()
					{
						@Override
						public void onPictureTaken(byte[] bytes, Camera camera)
						{
							
							MediaPlayer shutterSound = MediaPlayer.create(getActivity(), R.raw.camera);
							shutterSound.start();
							
							// The file is named Picture_ plus a second-resolution timestamp
							// formatted in the default locale, inside a bipit_pictures folder at
							// the external storage root; mkdir just returns false when the folder
							// already exists.
							String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
							String imageName = "Picture_" + timeStamp;
							String storageDir = Environment.getExternalStorageDirectory().toString();
							File file = new File(storageDir + "/bipit_pictures");
							file.mkdir();
							file = new File(storageDir + "/bipit_pictures", imageName+".jpg");
							try {
				                OutputStream fOut = new FileOutputStream(file);
				            
				                fOut.write(bytes);
				                fOut.flush();
				                fOut.close();
				            
				                // The media scanner broadcast makes the new file visible to
				                // gallery apps without waiting for a rescan.
				                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
				            Uri uri = Uri.fromFile(file);
				            intent.setData(uri);
				            getActivity().sendBroadcast(intent);
				            Toast.makeText(getActivity(), getString(R.string.picture_saved_to_galery), Toast.LENGTH_LONG).show();
				            
				            // The fragment is removed and the host told only after a successful
				            // write; an I/O failure falls into the empty catch and leaves the
				            // fragment in place with no toast.
				            getActivity().getSupportFragmentManager().beginTransaction().remove(TakePictureFragment.this).commit();
				            callback.onPictureTaken();
				            
				        } catch (Exception e) {
				        } 					
						}
					});
				}
				else
				{
					progress.setText(((Integer) sec).toString());
				}
			}
			catch(Exception e){}
		};
	};

	private void startTimer()
	{
		// A countdown left from an earlier start stops.
		if (timer != null) timer.cancel();
		timer = new Timer();
		timer.scheduleAtFixedRate(new TimerTask()
		{
			@Override
			public void run()
			{
				timerHandler.obtainMessage(1).sendToTarget();
			}
		}, 0, 1000);
	}

	/**
	 * Only the timer stops here, and the counter goes back to 3. The camera is released through
	 * surfaceDestroyed, and a new countdown begins only after the next surfaceChanged and
	 * announcement.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		if (timer != null)
		{
			timer.cancel();
			timer.purge();
			timer = null;
		}
		// The counter goes back to 3 because timerHandler counts down from whatever the view
		// shows.
		progress.setText("3");
	}

	@Override
	public void onResume()
	{

		super.onResume();
	}


}
