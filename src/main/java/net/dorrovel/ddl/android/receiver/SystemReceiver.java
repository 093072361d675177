/*
 * Reacts to boot and connectivity broadcasts. After boot it starts the push service if push is
 * enabled. On each connectivity change it resumes or pauses the transfer tasks in
 * AppContext.taskList and rechecks agent authorization, reading shared state through
 * AppContext.getInstance().
 */
package net.dorrovel.ddl.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import net.dorrovel.ddl.android.app.AppClient;
import net.dorrovel.ddl.android.app.AppContext;
import net.dorrovel.ddl.android.entity.ProgressEntity;
import net.dorrovel.ddl.android.utils.SystemUtils;

public class SystemReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		AppContext appContext = (AppContext)context.getApplicationContext();
		
        if(action.equals(Intent.ACTION_BOOT_COMPLETED)){
        	if(appContext.isPush()){
        		appContext.startPushService();
        	}
        }
        if(action.equals(ConnectivityManager.CONNECTIVITY_ACTION)){
        	boolean isNetwork = SystemUtils.isNetworkValid(context);
        	taskHandler(isNetwork);
        	agentHandler(isNetwork);
        	
        }
	}
	
	/**
	 * Clears the agent flag at once, so it stays false while offline and until a new check returns
	 * code 0; the check runs on its own thread so onReceive does not wait for it.
	 */
	public void agentHandler(boolean isNetwork){
		AppContext.getInstance().setAuthAgent(false);
		if(isNetwork){
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					int code = AppClient.plumbAgent(AppContext.getInstance().getAccount());
					if(code == 0){
						AppContext.getInstance().setAuthAgent(true);
					}
				}
			}).start();
		}
	}
	public void taskHandler(boolean isNetwork){
		for (ProgressEntity entity : AppContext.taskList) {
			if(isNetwork){
				AppContext.getInstance().notif(true);
				// This reduces to: not on Wi-Fi and the task is Wi-Fi only. Such a task is skipped
				// and keeps its current state, while every other task is queued again.
				if(!SystemUtils.isWifi() && (SystemUtils.isWifi() || entity.isOnlyWifi())){
					continue;
				}
				AppContext.getInstance().addUploadTask(entity);
			}else{
				AppContext.getInstance().stopTask();
				if(entity.isOnlyWifi()){
					entity.setSate(ProgressEntity.STATE_WAIT_WIFI);
				}else{
					entity.setSate(ProgressEntity.STATE_WAIT_NET);
				}
			}
		}
	}
		
}
