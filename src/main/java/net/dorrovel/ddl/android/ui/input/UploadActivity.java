/*
 * Previews a recorded voice clip or an image, then queues it for upload. onCreate reads the file
 * path, the type flag, the delete flag and the team code from the launching intent. initView then
 * builds either a voice row that plays the clip and counts down its length, or an image thumbnail
 * with a switch, and fills in a title stamped with the current time. The upload button waits for
 * checkWifiUpload to report a state, hands a ProgressEntity to AppContext.upload on a worker
 * thread, and finishes with RESULT_OK. Going back can first offer to delete the file.
 */
package net.dorrovel.ddl.android.ui.input;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.Time;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import net.dorrovel.ddl.android.BaseActivity;
import net.dorrovel.ddl.android.R;
import net.dorrovel.ddl.android.app.AppContext;
import net.dorrovel.ddl.android.entity.ProgressEntity;
import net.dorrovel.ddl.android.utils.AmrMediaPlayer;
import net.dorrovel.ddl.android.utils.BitmapUtils;
import net.dorrovel.ddl.android.utils.DialogUtils;
import net.dorrovel.ddl.android.utils.FileUtils;
import net.dorrovel.ddl.android.view.SwitchButton;

public class UploadActivity extends BaseActivity implements View.OnClickListener {

	private ImageView mVoicePlay;
	private AmrMediaPlayer mPlayer;
	private TextView mVoiceTime;
	/**
	 * Seconds still shown while the clip plays; the full length is kept in mVoiceTime's tag so
	 * playFinish can restore it.
	 */
	private int mTime;
	private EditText mTitleEdit;
	private ImageView mIcon;
	private String path;
	// 录音跟图片
	private boolean isRadio = false;
	/**
	 * Follows the switch and the app-wide preference; upload passes its negation, for images only,
	 * to setTumbnail.
	 */
	boolean isThumbnail = true;
	// 是否需要删除原文件
	boolean isDelete = true;
	private AppContext appContext;
	private String teamCode;
	private Button mTitleRight;
	private ImageButton searchClear;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.upload_lay);

		appContext = AppContext.getInstance();
		Intent intent = getIntent();
		// Path of the recorded or picked file; every later step reads from this field.
		path = intent.getStringExtra("output");
		isRadio = intent.getBooleanExtra("isRadio", false);
		isDelete = intent.getBooleanExtra("isdelete", true);
		teamCode = intent.getStringExtra("teamCode");
		// Falls back to the app's current team when the caller gives no team.
		if (teamCode == null) {
			teamCode = appContext.getTeamCode();
		}
		isThumbnail = appContext.isThumbnail();
		mPlayer = new AmrMediaPlayer(this);
		// The listener drives the countdown timer and the reset when playback ends, so it is set
		// before any play() can run.
		mPlayer.setStateChangedListener(onPlayListener);

		initView();
	}

	public void initView() {
		findViewById(R.id.title_left).setOnClickListener(this);
		findViewById(R.id.title_right).setVisibility(View.GONE);
		mTitleRight = (Button) findViewById(R.id.title_right_btn);
		mTitleRight.setVisibility(View.VISIBLE);
		mTitleRight.setText("上传");
		mTitleRight.setOnClickListener(this);
		((TextView) findViewById(R.id.title_text)).setText(R.string.uploadFile);

		mIcon = (ImageView) findViewById(R.id.upload_icon);
		if (isRadio) {
			mVoicePlay = (ImageView) findViewById(R.id.voice_play);
			mVoiceTime = (TextView) findViewById(R.id.voice_time);
			mVoiceTime.setText(R.string.vioceTime);
			mVoicePlay.setImageResource(R.drawable.vioce_play_icon);
			// The tag keeps the original length so mTime can count down and later be reset.
			mTime = getIntent().getIntExtra("time", 0);
			mVoiceTime.setTag(mTime);
			formatTime();
			mIcon.setBackgroundResource(R.drawable.icon_voice);
			mIcon.setOnClickListener(this);
		} else {
			setThumbImage();
			findViewById(R.id.upload_thumb).setVisibility(View.VISIBLE);
			SwitchButton mSwitch = (SwitchButton) findViewById(R.id.upload_switch);
			mSwitch.setChecked(isThumbnail);

			TextView mSize = (TextView) findViewById(R.id.upload_size);
			String size = FileUtils.getFileSize(new File(path).length());
			mSize.setText(size);

			mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					isThumbnail = isChecked;
					appContext.setThumbnail(isChecked);
				}
			});
		}
		searchClear = (ImageButton) findViewById(R.id.title_clear);
		searchClear.setOnClickListener(this);
		mTitleEdit = (EditText) findViewById(R.id.upload_title);
		StringBuilder sb = new StringBuilder();
		if (isRadio) {
			sb.append("VOICE_");
		} else {
			sb.append("IMG_");
		}
		Time time = new Time();
		time.setToNow();
		// Time.month starts at zero, hence the +1; the fields are not zero-padded.
		sb.append(time.year).append("-").append(time.month + 1).append("-").append(time.monthDay).append(" ");
		int hour = time.hour;
		// Noon stays in the 上午 branch, so hour 12 gives "上午12", while 13 gives "下午1" and 0 gives
		// "上午0".
		if (hour <= 12) {
			sb.append("上午").append(hour);
		} else {
			sb.append("下午").append(hour - 12);
		}
		sb.append("-").append(time.minute).append("-").append(time.second);
		// The watcher is added before setText, so the prefilled title already shows the clear
		// button.
		mTitleEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (s.length() > 0) {
					searchClear.setVisibility(View.VISIBLE);
				} else {
					searchClear.setVisibility(View.GONE);
				}
			}
		});
		mTitleEdit.setText(sb.toString());
		// Puts the cursor after the generated title.
		mTitleEdit.setSelection(mTitleEdit.length());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_left:
			onBackPressed();
			break;
		case R.id.title_right_btn:
			// Disabled so a second tap can't queue a duplicate; it is enabled again only when the
			// title is blank, because a successful upload finishes the activity.
			mTitleRight.setClickable(false);
			String title = mTitleEdit.getText().toString();
			if ("".equals(title.trim())) {
				Toast.makeText(UploadActivity.this, "请输入标题", Toast.LENGTH_SHORT).show();
				mTitleRight.setClickable(true);
			} else {
				upload(title);
			}
			break;
		case R.id.upload_icon:
			play();
			break;
		case R.id.title_clear:
			// Puts the R.string.desc resource text in the title, not an empty string.
			mTitleEdit.setText(R.string.desc);
			break;
		default:
			break;
		}
	}

	public void setThumbImage() {
		// Made on the UI thread, so the bitmap decoded by the worker below is set on the view
		// there.
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// A null bitmap leaves the icon's background as it was.
				if (msg.obj != null) {
					Bitmap bmp = (Bitmap) msg.obj;
					mIcon.setBackgroundDrawable(new BitmapDrawable(bmp));
				}
			}
		};
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The decode, scale and rotate run off the main thread; the rotation degree is
				// applied while scaling to the MAX_80 bound.
				int degree = BitmapUtils.getBitmapDegree(path);
				Bitmap bmp = BitmapUtils.compressScaleAndRotate(path, BitmapUtils.MAX_80, degree);
				Message msg = new Message();
				msg.obj = bmp;
				handler.sendMessage(msg);
			}
		}).start();
	}

	private void play() {
		// Acts as a toggle: only an idle player starts, and any other state stops playback.
		if (mPlayer.state() == AmrMediaPlayer.STATE_IDLE) {
			if (path != null && new File(path).exists()) {
				mPlayer.startPlay(path);
				mVoicePlay.setImageResource(R.drawable.vioce_play);
				// The cast requires vioce_play to be an animation drawable.
				AnimationDrawable mPlayDrawable = (AnimationDrawable) mVoicePlay.getDrawable();
				mPlayDrawable.start();
			} else {
				Toast.makeText(this, "找不到录音文件，无法播放", Toast.LENGTH_SHORT).show();
			}
		} else {
			mPlayer.stopPlay();
		}
	}

	@Override
	public void onBackPressed() {
		if (mPlayer != null) {
			mPlayer.stopPlay();
		}
		// When the file exists and may be deleted, a dialog replaces leaving. Its delete callback
		// calls back into this method, which then finds no file and calls super; if the user
		// dismisses the dialog, the screen stays open.
		if (path != null && isDelete) {
			final File file = new File(path);
			if (file.exists()) {
				DialogUtils.showDeleAudioNotify(this, new DialogUtils.myOnClickListener() {
					@Override
					public void onClick() {
						FileUtils.deleteFile(file);
						onBackPressed();
					}
				});
				return;
			}
		}
		super.onBackPressed();
	}

	@Override
	protected void onStop() {
		// Stops playback when the screen is no longer visible.
		if (mPlayer != null) {
			mPlayer.stopPlay();
		}
		super.onStop();
	}

	public void upload(final String title) {
		AppContext.getInstance().checkWifiUpload(new AppContext.myListener() {
			@Override
			public void listener(Object obj) {
				// checkWifiUpload hands back the upload state as an Integer.
				final int state = (Integer) obj;
				// appContext.upload runs on a worker thread; the result and finish are posted to
				// the UI thread only after it returns.
				new Thread(new Runnable() {
					@Override
					public void run() {
						ProgressEntity entity = new ProgressEntity();
						entity.setPath(path);
						entity.setTitle(title);
						entity.setDelete(isDelete);
						// Voice uploads always send false here; images send true when the switch
						// is off.
						entity.setTumbnail(!isRadio && !isThumbnail);
						entity.setSate(state);
						entity.setType(isRadio ? ProgressEntity.TYPE_AUDIO : ProgressEntity.TYPE_PHOTO);
						entity.setTeamCode(teamCode);
						appContext.upload(entity);
						// 上传结束
						UploadActivity.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								setResult(RESULT_OK);
								finish();
							}
						});
					}
				}).start();
			}
		});
	}

	/**
	 * Made on the main thread, so timer ticks from the Timer thread update the label there.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			formatTime();
		}
	};

	private void formatTime() {
		// A negative count leaves the label as it is. For example, 45 shows 45" and 75 shows 1'
		// 15" (75/60 = 1, 75%60 = 15).
		if (mTime >= 0) {
			String time;
			if (mTime < 60) {
				time = mTime + "\"";
			} else {
				time = mTime / 60 + "' " + mTime % 60 + "\"";
			}
			mVoiceTime.setText(time);
		}
	}

	private Timer timer;

	private void playFinish() {
		mVoicePlay.setImageResource(R.drawable.vioce_play_icon);
		// Restores the full length from the tag after the countdown.
		mTime = (Integer) mVoiceTime.getTag();
		timer.cancel();
		formatTime();
	}

	private AmrMediaPlayer.OnPlayStateChangedListener onPlayListener = new AmrMediaPlayer.OnPlayStateChangedListener() {

		@Override
		public void onPlayStateChange(int state) {
			if (state == AmrMediaPlayer.STATE_IDLE) {
				playFinish();
			} else if (state == AmrMediaPlayer.STATE_PLAYING) {
				// Each play makes a new Timer. Its first tick comes one second after the start,
				// then one every second, until playFinish cancels it.
				timer = new Timer();
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						// Decremented on the Timer thread; the label changes only when mHandler
						// runs formatTime.
						mTime--;
						mHandler.sendEmptyMessage(1);
					}
				}, 1000, 1000);
			}
		}

		@Override
		public void onPlayError(int error) {
			// Shows the player's error code, then resets the icon, timer and label the same way a
			// normal finish does.
			Toast.makeText(getBaseContext(), "播放失败  " + error, Toast.LENGTH_SHORT).show();
			playFinish();
		}
	};

}
