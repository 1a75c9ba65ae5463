/*
 * Equalizer screen with 17 band seek bars, a preamp bar and 17 level meters, all driven by the
 * playback Service through startService intents. Replies come back through ServiceReceiver into
 * onServiceIntent. A GET_EQ reply positions the bars and only then turns on mValueSet, so that
 * later bar movements send SET_EQ back to the Service. A GET_EQ_FD reply pins shared memory and
 * starts a timer that reads band levels into the meters every 50 ms until onStop cancels it.
 */
package com.mx.solvivia.mediaplayer;

import android.content.Intent;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mx.solvivia.service.Service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

public class Equalizer extends AppCompatActivity implements ServiceReceiver.ServiceIntentReceiver {

	private ArrayList<SeekBar> mBands;
	private SeekBar mPreamp;
	/**
	 * Kept so the anonymous listeners and helpers have the activity as the Context for their
	 * intents.
	 */
	private Equalizer mSelf;
	private ServiceReceiver mRecv;
	private ArrayList<ProgressBar> mDBands;

	/**
	 * Cleared in onStart and onResume before the reply arrives, so the bar moves made by a GET_EQ
	 * reply are not sent back to the Service.
	 */
	private boolean mValueSet = false; // used to prevent callbacks from being called when the value of bars change
	// due set/get operation

	private UpdateTask mUpdateTask;
	private Timer mTimer = null;

	/**
	 * Gives the ±20 dB bar range and also scales the meter values.
	 */
	private static final int V_AMP_MULTIPLIER = 20;
	private static final int V_FALL_PER_FRAME = 2;


	public double progressToDB(int progress) {
		// Progress 0 gives +20 dB, 50 gives 0 dB and 100 gives -20 dB.
		return (((50.0 - progress) / 50.0)) * V_AMP_MULTIPLIER;
	}

	public int dbToProgress(double db) {
		// Inverse of progressToDB with truncation toward zero: 7.3 dB gives 50 - 18.25 = 31.75,
		// stored as 31.
		return (int)(50.0 - ((db/V_AMP_MULTIPLIER)*50.0));
	}

	public void setEqualizerPreamp(double db) {
		mPreamp.setProgress(dbToProgress(db));
	}

	public void setEqualizerBand(int band, double db) {
		mBands.get(band).setProgress(dbToProgress(db));
	}

	@Override
	public void onServiceIntent(Intent intent) {
		if (intent.getAction().equals("com.mx.solvivia.action.GET_EQ")) {
			for (int i=0; i<Service.EQ_BAND_COUNT; i++) {
				// Band values come in extras "Band0", "Band1" and so on; a missing extra sets the
				// bar to 0 dB.
				String bnd = String.format("Band%d", i);
				setEqualizerBand(i, intent.getDoubleExtra(bnd, 0.0));
			}
			setEqualizerPreamp(intent.getDoubleExtra("preamp", 0.0));

			// Enabled only after all bars are set, so the setProgress calls above do not echo
			// SET_EQ back.
			setValueSetMode();

		} else if (intent.getAction().equals("com.mx.solvivia.action.GET_COMPONENT_DESC")) {
			// Only the reply for the component asked for in sendGetComponentDescIntent is shown.
			if (intent.getStringExtra("component").equals("ShibatchSuperEQ:0")) {
				TextView tv = findViewById(R.id.text_desc);
				tv.setText(intent.getStringExtra("desc"));
				Log.i(Common.TAG, "awaaa" + intent.getStringExtra("desc"));
			}

		} else if (intent.getAction().equals("com.mx.solvivia.action.GET_EQ_FD")) {
			ParcelFileDescriptor pfd = intent.getParcelableExtra("fd");
			Log.i(Common.TAG, "dsfsdfds " + pfd.getFd());
			// The memory is pinned before the timer reads it. Only the first fd reply after onStart
			// starts the 50 ms meter timer; later replies only pin again.
			Service.pinSharedMemForFd(pfd.getFd());
			if (mTimer == null) {
				mTimer = new Timer();
				mUpdateTask = new UpdateTask(mDBands);
				mTimer.schedule(mUpdateTask, 0, 50);
			}

		}


	}

	public void setValueSetMode() {
		mValueSet = true;
	}

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.equalizer);
		mSelf = this;
		mBands = new ArrayList<SeekBar>();
		mDBands = new ArrayList<ProgressBar>();
		mRecv = new ServiceReceiver();
		mPreamp = findViewById(R.id.preamp);
		// Registers for the three reply actions that onServiceIntent handles.
		mRecv.setReceiverInstance(getApplicationContext(), this, Arrays.asList("com.mx.solvivia.action.GET_EQ", "com.mx.solvivia.action.GET_COMPONENT_DESC", "com.mx.solvivia.action.GET_EQ_FD"));


		mBands.add(findViewById(R.id.bar00));
		mBands.add(findViewById(R.id.bar01));
		mBands.add(findViewById(R.id.bar02));
		mBands.add(findViewById(R.id.bar03));
		mBands.add(findViewById(R.id.bar04));
		mBands.add(findViewById(R.id.bar05));
		mBands.add(findViewById(R.id.bar06));
		mBands.add(findViewById(R.id.bar07));
		mBands.add(findViewById(R.id.bar08));
		mBands.add(findViewById(R.id.bar09));
		mBands.add(findViewById(R.id.bar10));
		mBands.add(findViewById(R.id.bar11));
		mBands.add(findViewById(R.id.bar12));
		mBands.add(findViewById(R.id.bar13));
		mBands.add(findViewById(R.id.bar14));
		mBands.add(findViewById(R.id.bar15));
		mBands.add(findViewById(R.id.bar16));


		mDBands.add(findViewById(R.id.dbar00));
		mDBands.add(findViewById(R.id.dbar01));
		mDBands.add(findViewById(R.id.dbar02));
		mDBands.add(findViewById(R.id.dbar03));
		mDBands.add(findViewById(R.id.dbar04));
		mDBands.add(findViewById(R.id.dbar05));
		mDBands.add(findViewById(R.id.dbar06));
		mDBands.add(findViewById(R.id.dbar07));
		mDBands.add(findViewById(R.id.dbar08));
		mDBands.add(findViewById(R.id.dbar09));
		mDBands.add(findViewById(R.id.dbar10));
		mDBands.add(findViewById(R.id.dbar11));
		mDBands.add(findViewById(R.id.dbar12));
		mDBands.add(findViewById(R.id.dbar13));
		mDBands.add(findViewById(R.id.dbar14));
		mDBands.add(findViewById(R.id.dbar15));
		mDBands.add(findViewById(R.id.dbar16));

		for (int i=0; i<Service.EQ_BAND_COUNT; i++) {
			// Meters start full at 100 and then fall 2 per timer tick until real levels arrive.
			mDBands.get(i).setMax(100);
			mDBands.get(i).setProgress(100);
		}

		for(int i=0; i<mBands.size(); i++) {
			final int finalI = i;
			mBands.get(i).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
					if (mValueSet) {
						Intent intent = new Intent(mSelf, Service.class);
						intent.putExtra("op", Service.IntentOperation.SET_EQ);
						intent.putExtra("band", finalI);
						// The listener's i is the new progress, converted to dB; finalI is the
						// band index.
						intent.putExtra("value", progressToDB(i));
						startService(intent);
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {

				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {

				}
			});
		}

		mPreamp.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
				if (mValueSet) {
					Intent intent = new Intent(mSelf, Service.class);
					intent.putExtra("op", Service.IntentOperation.SET_EQ);
					// A "preamp" extra is sent in place of "band" to mark the value as the preamp.
					intent.putExtra("preamp", 0);
					intent.putExtra("value", progressToDB(i));
					startService(intent);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}
		});

	}

	/**
	 * Runs on the Timer's thread every 50 ms and reads each band's level from the Service's shared
	 * memory.
	 */
	private class UpdateTask extends TimerTask {
		private ArrayList<ProgressBar> mDBands;
		UpdateTask(ArrayList<ProgressBar> dBands) {
			mDBands = dBands;
		}

		@Override
		public void run() {
			for (int i=0; i<Service.EQ_BAND_COUNT; i++) {
				// For example, 10000 gives sqrt 100, ln 4.6, then 92.
				int nv = (int)(Math.log(Math.sqrt(Service.getSharedMemValue(i)))*V_AMP_MULTIPLIER);
				int ov = mDBands.get(i).getProgress();
				// Let the bar fall slowly instead of dropping at once
				if (ov > nv) {
					if (ov > V_FALL_PER_FRAME) {
						// A meter rises at once but falls 2 per tick, so a drop from 100 to 0
						// takes 50 ticks, 2.5 s.
						nv = ov - V_FALL_PER_FRAME;
					} else {
						// Levels at or below the fall step go straight to 0, so progress never
						// turns negative.
						nv = 0;
					}
				}
				mDBands.get(i).setProgress(nv);
			}
		}
	}

	private void sendGetFdIntent() {
		// Request the equalizer shared memory descriptor
		{
			Intent intent = new Intent(mSelf, Service.class);
			intent.putExtra("op", Service.IntentOperation.GET_EQ_FD);
			startService(intent);
		}
	}

	private void sendGetComponentDescIntent() {
		// Request component description
		{
			Intent intent = new Intent(this, Service.class);
			intent.putExtra("op", Service.IntentOperation.GET_COMPONENT_DESC);
			intent.putExtra("component", "ShibatchSuperEQ:0");
			startService(intent);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		Intent intent = new Intent(mSelf, Service.class);
		intent.putExtra("op", Service.IntentOperation.GET_EQ);
		startService(intent);
		// Cleared after the request is sent; the reply comes later through the receiver, and
		// setValueSetMode turns it back on.
		mValueSet = false;

		sendGetComponentDescIntent();
		// Only onStart requests the fd, since the timer lives from this reply until onStop.
		sendGetFdIntent();

	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// onStart asks for the fd again, and its reply starts a new timer.
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes the receiver that onCreate registered, so no replies reach a destroyed activity.
		LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mRecv);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs after onStart and again after a pause; it re-reads values and the description but
		// not the fd, because a pause does not stop the timer.
		mValueSet = false;
		Intent intent = new Intent(mSelf, Service.class);
		intent.putExtra("op", Service.IntentOperation.GET_EQ);
		startService(intent);

		sendGetComponentDescIntent();

	}
}
