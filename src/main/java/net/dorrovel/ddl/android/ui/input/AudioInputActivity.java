package net.dorrovel.ddl.android.ui.input;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import net.dorrovel.ddl.android.BaseActivity;
import net.dorrovel.ddl.android.R;
import net.dorrovel.ddl.android.utils.AmrMediaRecord;
import net.dorrovel.ddl.android.utils.DialogUtils;
import net.dorrovel.ddl.android.utils.ImageCache;

/**
 * 录音: record_btn starts an AMR recording into the voice cache and stops it on the next tap.
 * A finished recording goes to UploadActivity ("output" path, "isRadio", "time" in seconds);
 * one under a second is dropped by AmrMediaRecord.
 */
public class AudioInputActivity extends BaseActivity implements View.OnClickListener {
	private AmrMediaRecord mRecord;
	private Button mRecordBtn;
	private TextView mTimeTv;
	/**
	 * Set when the user leaves while recording: the stopped recording is thrown away, not
	 * uploaded.
	 */
	private boolean isGiveUp = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scr_audio_input);
		initTitle();
		mRecordBtn = (Button) findViewById(R.id.record_btn);
		mRecordBtn.setText(R.string.scr_record_start);
		mRecordBtn.setOnClickListener(this);
		mTimeTv = (TextView) findViewById(R.id.record_time);
		showTime(0);
		mRecord = new AmrMediaRecord();
		mRecord.setStateChangedListener(recordListener);
	}

	public void initTitle() {
		findViewById(R.id.title_left).setOnClickListener(this);
		findViewById(R.id.title_right).setVisibility(View.INVISIBLE);
		((TextView) findViewById(R.id.title_text)).setText(R.string.scr_audio_title);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_left:
			onBackPressed();
			break;
		case R.id.record_btn:
			if (isRecording()) {
				mRecord.stopRecord();
			} else {
				showTime(0);
				mRecord.startRecord(ImageCache.getVioceCachePath(this, null));
			}
			break;
		default:
			break;
		}
	}

	private boolean isRecording() {
		return mRecord.state() == AmrMediaRecord.STATE_RECORDING;
	}

	/**
	 * 45 shows as 45", 75 as 1' 15" (the same form UploadActivity uses).
	 */
	private void showTime(int time) {
		String text;
		if (time < 60) {
			text = time + "\"";
		} else {
			text = time / 60 + "' " + time % 60 + "\"";
		}
		mTimeTv.setText(text);
	}

	private AmrMediaRecord.OnRecordStateChangedListener recordListener = new AmrMediaRecord.OnRecordStateChangedListener() {

		@Override
		public void onRecordStateChange(int state) {
			switch (state) {
			case AmrMediaRecord.STATE_RECORDING:
				mRecordBtn.setText(R.string.scr_record_stop);
				break;
			case AmrMediaRecord.STATE_SHORT:
				mRecordBtn.setText(R.string.scr_record_start);
				showTime(0);
				if (!isGiveUp) {
					Toast.makeText(AudioInputActivity.this, R.string.scr_record_short, Toast.LENGTH_SHORT).show();
				}
				break;
			case AmrMediaRecord.STATE_IDLE:
				// A recording has ended, by the button or by the maximum length.
				mRecordBtn.setText(R.string.scr_record_start);
				if (!isGiveUp && mRecord.getRecordFile() != null) {
					Intent intent = new Intent(AudioInputActivity.this, UploadActivity.class);
					intent.putExtra("output", mRecord.getRecordFile().getAbsolutePath());
					intent.putExtra("isRadio", true);
					intent.putExtra("time", Math.round(mRecord.getRecordDuration()));
					startActivity(intent);
					finish();
				}
				break;
			}
		}

		@Override
		public void onRecordError(int errorCode) {
			mRecordBtn.setText(R.string.scr_record_start);
			Toast.makeText(AudioInputActivity.this, R.string.scr_record_error, Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onCountdownChange(int countdown) {
			showTime(countdown);
		}
	};

	/**
	 * Leaving while recording asks first; leaving stops the recording and deletes it.
	 */
	@Override
	public void onBackPressed() {
		if (isRecording()) {
			DialogUtils.showCancleRecordNotify(this, new DialogUtils.myOnClickListener() {
				@Override
				public void onClick() {
					giveUp();
					finish();
				}
			});
			return;
		}
		super.onBackPressed();
	}

	private void giveUp() {
		isGiveUp = true;
		mRecord.stopRecord();
		mRecord.deleteRecordFile();
	}

	@Override
	protected void onDestroy() {
		// The recorder must not outlive the screen.
		if (isRecording()) {
			giveUp();
		}
		super.onDestroy();
	}
}
