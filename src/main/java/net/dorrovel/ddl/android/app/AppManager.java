/*
 * Keeps one stack of live activities so the most recently added one can be found and all of them
 * finished at once. The instance methods are synchronized on the single instance.
 */
package net.dorrovel.ddl.android.app;

import android.app.Activity;

import java.util.Stack;

/**
 * 应用程序Activity管理类：用于Activity管理和应用程序退出
 */
public class AppManager {

	private static Stack<Activity> activityStack;
	private static AppManager instance;

	private AppManager() {
	}

	/**
	 * 单一实例
	 */
	public static synchronized AppManager getAppManger() {
		if (instance == null) {
			instance = new AppManager();
			// The stack is created together with the instance, so the instance methods only work
			// after getAppManger has been called.
			activityStack = new Stack<Activity>();
		}
		return instance;
	}

	/**
	 * 添加Activity到堆栈
	 */
	public synchronized void addActivity(Activity activity) {
		// Removing first keeps each activity in the stack once and moves a re-added one to the
		// top.
		activityStack.remove(activity);
		activityStack.add(activity);
	}

	/**
	 * 获取当前Activity（堆栈中最后一个压入的），没有时为null
	 */
	public synchronized Activity getActivity() {
		if (activityStack.isEmpty()) {
			return null;
		}
		return activityStack.lastElement();
	}

	/**
	 * 结束指定的Activity：移出堆栈，尚未结束的调用finish
	 */
	public synchronized void finishActivity(Activity activity) {
		if (activity != null) {
			activityStack.remove(activity);
			if (!activity.isFinishing()) {
				activity.finish();
			}
		}
	}

	/**
	 * 结束所有Activity
	 */
	public synchronized void finishAllActivity() {
		// A copy, because finishing may call back into finishActivity.
		Activity[] activities = activityStack.toArray(new Activity[activityStack.size()]);
		activityStack.clear();
		for (Activity activity : activities) {
			if (activity != null && !activity.isFinishing()) {
				activity.finish();
			}
		}
	}
}
