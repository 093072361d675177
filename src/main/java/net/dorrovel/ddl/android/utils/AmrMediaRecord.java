/*
 * Records microphone audio to an AMR-NB file and reports state, errors and a running seconds count
 * to a single listener. startRecord finishes any current recording, builds a MediaRecorder for the
 * given file, starts a one-second timer whose ticks are posted through a Handler, and then
 * prepares and starts the recorder. stopRecord releases the recorder and measures the duration in
 * seconds to two decimals. If that duration is under one second it deletes the file and reports
 * STATE_SHORT. When the recorder reaches MAX_TIME seconds it sends an info event, and the handler
 * for that event fixes the duration and calls stopRecord.
 */
package net.dorrovel.ddl.android.utils;

import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class AmrMediaRecord implements MediaPlayer.OnCompletionListener, MediaRecorder.OnErrorListener,
		MediaRecorder.OnInfoListener {

	private static final String TAG = "ArmMediaRecord";

	// Float.valueOf reads what this writes, so the format has a decimal point and no grouping,
	// whatever the device's locale.
	private static final NumberFormat mNumberFormat = NumberFormat
			.getInstance(Locale.US);

	private MediaRecorder mediaRecorder;

	public final int MAX_LENGTH = 1000 * 60;
	/**
	 * Tick counter, starting at 1. The Handler reports the current value and then increments it,
	 * so the first tick, one second in, reports 1.
	 */
	private int time = 1;
	public final int SECOND = 1000;

	/**
	 * Given in seconds. Multiplied by SECOND it becomes the recorder's 3,600,000 ms limit.
	 */
	public final int MAX_TIME = 3600;
	private Timer timer;

	public static final int ERROR_NO = 0;
	public static final int ERROR_SDCARD_ACCESS = 1;
	public static final int ERROR_INTERNAL = 2;
	public static final int ERROR_IN_CALL_RECORD = 3;
	public static final int STATE_IDLE = 0;
	public static final int STATE_RECORDING = 1;
	public static final int STATE_SHORT = -1;
	public static final int STATE_RECORDPREPARE = 2;

	private long recordStartTime;

	private int mState = STATE_IDLE;

	private OnRecordStateChangedListener stateChangedListener;

	private File mFile;

	/**
	 * A value of 0 means the duration has not been measured yet. stopRecord measures elapsed time
	 * only in that case.
	 */
	private float recordDuration = 0;

	public interface OnRecordStateChangedListener {
		public void onRecordStateChange(int state);

		public void onRecordError(int errorCode);

		public void onCountdownChange(int countdown);

	}

	/**
	 * The format is static, so these settings apply to every instance.
	 */
	public AmrMediaRecord() {
		mNumberFormat.setMaximumFractionDigits(2);
		mNumberFormat.setGroupingUsed(false);
	}

	public void setStateChangedListener(
			OnRecordStateChangedListener stateChangedListener) {
		this.stateChangedListener = stateChangedListener;
	}

	private void initRecord() {
		recordDuration = 0;
		mediaRecorder = new MediaRecorder();

		mediaRecorder.setOnErrorListener(this);
		mediaRecorder.setOnInfoListener(this);
		mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
		mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

		// mFile must be set before this runs. startRecord sets it and returns early when it is
		// null.
		mediaRecorder.setOutputFile(mFile.getAbsolutePath());
		mediaRecorder.setMaxDuration(MAX_TIME * SECOND);

	}

	public void startRecord(File file) {
		// Finishes the previous recording first, which may delete it if it was short, before mFile
		// is replaced.
		stopRecord();
		time = 1;
		mFile = file;
		if (mFile == null) {
			setError(ERROR_SDCARD_ACCESS);
			return;
		}

		initRecord();
		startTimeTask();
		try {
			setState(STATE_RECORDPREPARE);
			mediaRecorder.prepare();
		} catch (IOException e) {
			e.printStackTrace();
			setError(ERROR_INTERNAL);
			timer.cancel();
			mediaRecorder.reset();
			mediaRecorder.release();
			mediaRecorder = null;
			return;
		}

		try {
			mediaRecorder.start();
		} catch (RuntimeException e) {
			e.printStackTrace();
			setError(ERROR_SDCARD_ACCESS);
			timer.cancel();
			mediaRecorder.reset();
			mediaRecorder.release();
			mediaRecorder = null;
			return;
		}
		// Set only after start succeeds. stopRecord subtracts it to get the elapsed time.
		recordStartTime = System.currentTimeMillis();
		setState(STATE_RECORDING);
	}

	/**
	 * The Handler is built without a Looper argument, so it binds to the calling thread's Looper
	 * and ticks are delivered on that thread. handleMessage calls the listener directly, so a
	 * listener must be set before recording starts.
	 */
	public void startTimeTask() {
		timer = new Timer();
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				stateChangedListener.onCountdownChange(time);
				// The tick that reports MAX_TIME cancels the timer, so 3600 is the last count
				// sent.
				if (time == MAX_TIME) {
					timer.cancel();
				}
				time++;
			}
		};
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				handler.sendEmptyMessage(1);
			}
		};
		// The first tick comes after one second, then one every second.
		timer.schedule(task, SECOND, SECOND);
	}

	public void stopRecord() {
		if (mediaRecorder != null) {
			try {
				mediaRecorder.stop();
			} catch (RuntimeException e) {
				// Stopped before any audio was captured; the short recording is dropped below.
				e.printStackTrace();
			}
			mediaRecorder.release();
			mediaRecorder = null;

			// For example, 1234 ms elapsed gives 1.234, which is formatted as "1.23" and parsed
			// back to 1.23. 850 ms gives 0.85, which is below 1, so the file is deleted and
			// STATE_SHORT is reported.
			if (recordDuration == 0) {
				recordDuration = Float.valueOf(mNumberFormat
						.format((((float) (System.currentTimeMillis() - recordStartTime)) / 1000)));
			}
			if (recordDuration < 1) {
				deleteRecordFile();
				setState(STATE_SHORT);
			} else {
				setState(STATE_IDLE);
			}
			// Reset so that getCurrentRecordDuration reads 1 until the next recording ticks.
			time = 1;
			if (timer != null) {
				timer.cancel();
			}

		}

	}

	/**
	 * Returns 0 when no recorder exists. Otherwise MediaRecorder returns the peak amplitude
	 * sampled since the previous call.
	 */
	public int getMaxAmplitude() {
		if (mediaRecorder == null) {
			return 0;
		}
		return mediaRecorder.getMaxAmplitude();
	}

	public int state() {
		return mState;
	}

	private void setState(int state) {
		if (mState == state) {
			return;
		}

		mState = state;
		if (stateChangedListener != null) {
			stateChangedListener.onRecordStateChange(state);
		}
	}

	private void setError(int error) {
		if (stateChangedListener != null) {
			stateChangedListener.onRecordError(error);
		}
	}

	/**
	 * Returns the tick count, not measured time. It reads 1 from startRecord until the first tick.
	 */
	public int getCurrentRecordDuration() {
		return time;
	}

	public float getRecordDuration() {
		return recordDuration;
	}

	public File getRecordFile() {
		return mFile;
	}

	public String getRecordFileName() {
		return mFile != null ? mFile.getName() : null;
	}

	/**
	 * Also clears mFile, so getRecordFile and getRecordFileName return null after a short
	 * recording.
	 */
	public void deleteRecordFile() {
		if (mFile != null) {
			mFile.delete();
			mFile = null;
		}
	}

	public MediaRecorder getMediaRecorder() {
		return mediaRecorder;
	}

	@Override
	public void onError(MediaRecorder mr, int what, int extra) {
		Log.d(TAG, "onError what=" + what);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {

	}

	@Override
	public void onInfo(MediaRecorder mr, int what, int extra) {
		// An info code equal to MEDIA_RECORDER_ERROR_UNKNOWN is reported as ERROR_IN_CALL_RECORD
		// and leaves the recorder running.
		switch (what) {
		case MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN:
			setError(ERROR_IN_CALL_RECORD);
			break;

		case MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED:
			// Skips an event that arrives after stopRecord has already released the recorder.
			if (mediaRecorder != null) {
				// The recorder stops at MAX_TIME seconds, so that is the duration. It is set before
				// stopRecord so the elapsed-time measurement there is skipped.
				recordDuration = Float.valueOf(mNumberFormat
						.format((double) MAX_TIME));
				stopRecord();
			}
			break;

		default:
			break;
		}
	}

}
