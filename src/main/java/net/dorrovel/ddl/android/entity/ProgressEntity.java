/*
 * Tracks one upload task: the local file, its title, size, team and parent folder, the target
 * upload URL, a state code, and optional progress widgets. The constructor stamps the creation
 * time and copies URL_UPLOAD from AppContext's URL manager, and setUploadPath can change it later.
 * updateProgress pushes a percentage into the attached widgets. At 100 it marks the task finished
 * and may delete the local file.
 */
package net.dorrovel.ddl.android.entity;

import android.annotation.SuppressLint;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.dorrovel.ddl.android.app.AppContext;
import net.dorrovel.ddl.android.utils.FileUtils;

public class ProgressEntity implements Serializable {

	public static final String TYPE_PHOTO = "photo";
	public static final String TYPE_AUDIO = "audio";
	public static final int STATE_PREPARE = 1;// 等待
	public static final int STATE_RUNING = 2;// 正在上传
	public static final int STATE_FINISH = 3;// 完成
	public static final int STATE_FAILE = -1;// 失败
	public static final int STATE_LIMIT=-2;//不支持的文件
	public static final int STATE_WAIT_NET = 13;// 无网络等待
	public static final int STATE_WAIT_WIFI = 12;// 仅wifi网络等待
	private int state = STATE_PREPARE;
	private String time = "";
	/**
	 * Both this flag and isDelete default to true. With the defaults, updateProgress deletes the
	 * file at path on completion; both must be set false to keep it.
	 */
	private boolean isThumbnail = true;
	private boolean isDelete = true;
	private String title;
	private String path;
	private ProgressBar bar;
	private String teamCode;
	private TextView textView;
	private long size;
	private String parentRid = "0";
	private boolean isOnlyWifi = false;
	private String type = "";
	private String uploadPath;
	private boolean isAgentProxy=false;

	@SuppressLint("SimpleDateFormat")
	public ProgressEntity() {
		// Creation time is stored as text in year-month-day hour:minute:second form, on a 24-hour
		// clock.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		time = format.format(new Date());
		this.uploadPath = AppContext.getInstance().getUrlManager().URL_UPLOAD;
	}

	/**
	 * progress is a percentage matching the maximum of 100 set in setBar. Each widget is optional
	 * and is skipped when not attached.
	 */
	public void updateProgress(int progress) {
		if (bar != null) {
			// A bar that is not shown is made visible on its first update.
			if (!bar.isShown()) {
				bar.setVisibility(View.VISIBLE);
			}
			bar.setProgress(progress);
		}
		if (textView != null)
			textView.setText(progress + "%");
		// Only exactly 100 finishes the task; any other value updates the widgets but leaves state
		// unchanged. The file is deleted if either flag is true.
		if (progress == 100) {
			state = STATE_FINISH;
			if (isThumbnail || isDelete) {
				FileUtils.deleteFile(path);
			}
		}
	}

	public String getTime() {
		return time;
	}

	public void setTumbnail(boolean isTumbnail) {
		this.isThumbnail = isTumbnail;
	}

	public boolean isThumbnail() {
		return isThumbnail;
	}

	public void setDelete(boolean isDelete) {
		this.isDelete = isDelete;
	}

	public boolean isDelete() {
		return isDelete;
	}

	/**
	 * Moving to STATE_WAIT_WIFI also sets isOnlyWifi. Moving to any other state later does not
	 * clear it.
	 */
	public void setSate(int state) {
		if (state == STATE_WAIT_WIFI) {
			setOnlyWifi(true);
		}
		this.state = state;
	}

	public int getState() {
		return state;
	}

	public ProgressBar getBar() {
		return bar;
	}

	public void setBar(ProgressBar bar) {
		this.bar = bar;
		// Fixes the bar's maximum at 100, so values given to updateProgress act as percentages.
		if (this.bar != null)
			this.bar.setMax(100);
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public TextView getTextView() {
		return textView;
	}

	public void setTextView(TextView textView) {
		this.textView = textView;
	}

	public String getTeamCode() {
		return teamCode;
	}

	public void setTeamCode(String teamCode) {
		this.teamCode = teamCode;
	}

	public String getParentRid() {
		return parentRid;
	}

	public void setParentRid(String parentRid) {
		this.parentRid = parentRid;
	}

	public boolean isOnlyWifi() {
		return isOnlyWifi;
	}

	public void setOnlyWifi(boolean isOnlyWifi) {
		this.isOnlyWifi = isOnlyWifi;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getUploadPath() {
		return uploadPath;
	}

	public void setUploadPath(String uploadPath) {
		this.uploadPath = uploadPath;
	}

	public boolean isAgentProxy() {
		return isAgentProxy;
	}

	public void setAgentProxy(boolean isAgentProxy) {
		this.isAgentProxy = isAgentProxy;
	}
}
