/*
 * Plays one audio source at a time through an Android MediaPlayer and reports play state and
 * errors to a single listener. startPlay stops and releases any current player, builds a fresh one
 * with this object as its completion, error and info listener, then prepares it synchronously and
 * starts it. Both completion and player errors go through stopPlay, which releases the player and
 * returns the state to idle. A caller-set voice id tags what is playing so isPlaying can match it;
 * stopPlay clears that id, so setVioceId has to be called after startPlay.
 */
package net.dorrovel.ddl.android.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.IOException;

public class AmrMediaPlayer implements MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener,
		MediaPlayer.OnInfoListener {

	public static final int ERROR_NO = 0;
	public static final int ERROR_SDCARD_ACCESS = 1;
	public static final int ERROR_INTERNAL = 2;
	public static final int STATE_IDLE = 0;
	public static final int STATE_PLAYING = 1;
	public static final int STATE_PAUSED = 2;

	private MediaPlayer mMediaPlayer;

	/**
	 * Converts between the whole seconds used by the public methods and the milliseconds used by
	 * MediaPlayer.
	 */
	private final int SECOND = 1000;

	OnPlayStateChangedListener mStateChangedListener;

	private Context mContext;

	/**
	 * Starts at 0, which is STATE_IDLE, so a first stopPlay with no player sends no state change.
	 */
	private int mState;
	private static final String TAG = "ArmMediaPlayer";

	private String vioceId;

	public AmrMediaPlayer(Context context) {
		this.mContext = context;
	}

	public int getState() {
		return mState;
	}
	public MediaPlayer getmMediaPlayer(){
		return this.mMediaPlayer;
	}

	private void initMediaPlayer() {

		mMediaPlayer = new MediaPlayer();

		mMediaPlayer.setOnCompletionListener(this);
		mMediaPlayer.setOnErrorListener(this);
		mMediaPlayer.setOnInfoListener(this);
		mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
	}

	/**
	 * prepare() blocks the calling thread until the source is ready. On failure the listener gets
	 * ERROR_INTERNAL for a state problem or ERROR_SDCARD_ACCESS for I/O, and the state stays idle.
	 */
	public void startPlay(String url) {
		stopPlay();
		initMediaPlayer();
		try {
			mMediaPlayer.setDataSource(url);
			mMediaPlayer.prepare();
			mMediaPlayer.start();

		} catch (IllegalStateException e) {
			Log.e(TAG, "startPlay", e);
			setError(ERROR_INTERNAL);
			mMediaPlayer = null;
			return;
		} catch (IOException e) {
			Log.e(TAG, "startPlay", e);
			setError(ERROR_SDCARD_ACCESS);
			mMediaPlayer = null;
			return;
		}

		setState(STATE_PLAYING);
	}

	/**
	 * Integer division truncates, so 2999 ms reports 2 seconds.
	 */
	public int getDuration() {
		return mMediaPlayer.getDuration() / SECOND;
	}

	public int getCurrent() {
		return mMediaPlayer.getCurrentPosition() / SECOND;
	}

	public void setVioceId(String vioceId) {
		this.vioceId = vioceId;
	}

	public void stopPlay() {
		vioceId = "";
		if (mMediaPlayer != null) {
			mMediaPlayer.stop();
			mMediaPlayer.release();
			mMediaPlayer = null;
			setState(STATE_IDLE);
		}

	}

	/**
	 * Takes seconds, so 3 seeks to 3000 ms before resuming. It needs a player from a successful
	 * startPlay that has not since been stopped.
	 */
	public void restart(int start) {
		mMediaPlayer.seekTo(start * SECOND);
		mMediaPlayer.start();
		setState(STATE_PLAYING);
	}

	public void pausePlay() {
		if (mMediaPlayer != null) {
			mMediaPlayer.pause();
			setState(STATE_PAUSED);
		}

	}

	public void setStateChangedListener(OnPlayStateChangedListener listener) {
		mStateChangedListener = listener;
	}

	public int state() {
		return mState;
	}

	/**
	 * Notifies only on a real change, so repeated stopPlay calls do not re-notify the listener.
	 */
	private void setState(int state) {
		if (mState == state) {
			return;
		}

		mState = state;
		if (mStateChangedListener != null) {
			mStateChangedListener.onPlayStateChange(state);
		}
	}

	private void setError(int error) {
		if (mStateChangedListener != null) {
			mStateChangedListener.onPlayError(error);
		}
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		return false;

	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		stopPlay();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		stopPlay();
		setError(ERROR_SDCARD_ACCESS);
		return true;
	}

	/**
	 * Compares only the stored tag and does not query the player. A null argument gives false, and
	 * after stopPlay the tag is an empty string.
	 */
	public boolean isPlaying(String vid) {
		if (vid != null && this.vioceId != null) {
			return this.vioceId.equals(vid);
		}
		return false;
	}

	public interface OnPlayStateChangedListener {
		public void onPlayStateChange(int state);

		public void onPlayError(int errorCode);
	}

}
