/*
 * Polls AppContext.rollMsg once a minute on a Timer thread while AppContext.isRollMsg is set, and
 * passes each result map through a Handler to notifiy on the thread that created the service.
 * notifiy keeps a running unread total in count, and either posts one notification under NOTIFI_ID
 * or cancels it when the total drops to 0. onCreate starts the timer and onDestroy stops it and
 * clears the notification.
 */
package net.dorrovel.ddl.android.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import java.util.Date;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import net.dorrovel.ddl.android.MainActivity;
import net.dorrovel.ddl.android.R;
import net.dorrovel.ddl.android.app.AppContext;
import net.dorrovel.ddl.android.entity.Team;

public class PushService extends Service{
	private AppContext appContext;
	private NotificationManager notificationManger;
	private final int NOTIFI_ID = R.string.app_name;
	private Timer timer;
	private int count=0;
	private int S = 1000;
	/**
	 * 60000 ms, that is 1000 times 60.
	 */
	private int SPCE_TIME = S*60;	
	@Override
	public IBinder onBind(Intent intent) {
		
		return null;
	}
	
	// Polls for new messages once per minute
	private void updateMsg(){
		// The null check keeps repeated calls from scheduling a second timer, and delay 0 runs the
		// first poll immediately.
		if(timer==null){
			timer = new Timer();
			timer.schedule(task,0,SPCE_TIME);
		}
	}
	private Handler mHandler = new Handler(){
		public void handleMessage(Message msg) {
			if(msg.obj!=null){
				Map<String,String> map = (Map<String, String>) msg.obj;
				notifiy(map);
			}
			
		}
		
	};
	
	private void notifiy(Map<String,String> map){
		if(notificationManger == null){
			notificationManger = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		}
		// An empty map or msgType "null" leaves count unchanged; past this point newMsg and allMsg
		// must be numeric strings, or Integer.valueOf throws.
		if(map.isEmpty()||"null".equals(map.get("msgType"))){
			return;
		}
		int newMsg = Integer.valueOf(map.get("newMsg"));
		int allMsg = Integer.valueOf(map.get("allMsg"));
		String notifiCon = null;
		if(newMsg==1){
			notifiCon = map.get("msg");
		}else{
			notifiCon = "\u60a8\u6709"+newMsg+"\u6761\u65b0\u6d88\u606f";
		}
		// New messages add to count, but a refresh_message replaces it with the server total:
		// count 2 plus newMsg 3 gives 5, while a refresh with allMsg 4 gives 4.
		count = count+newMsg;
		if("refresh_message".equals(map.get("msgType"))){
			count = allMsg;
		}
		String showCon = "\u60a8\u6709"+count+"\u6761\u672a\u8bfb\u6d88\u606f";
		// When every unread message is new, for example count 1 and newMsg 1, the content line
		// shows that message instead of a total.
		if(count==newMsg){
			showCon = notifiCon;
		}
		if(count==0){
			cancel();
		}else{
			String teamCode = map.get("teamCode");
			Intent intent = new Intent(this,MainActivity.class);
			intent.putExtra("isNotifi", true);
			if(teamCode == null || "".equals(teamCode)){
				
			}else{
				Team team = new Team();
				team.setName(teamCode);
				team.setDisplayName(map.get("teamName"));
				intent.putExtra("team", team);
			}

			PendingIntent contentIntent = PendingIntent.getActivity(this, R.string.app_name, intent, Intent.FLAG_ACTIVITY_NEW_TASK);
			if(count>0){
				// Cancelling first makes the replacement show its ticker and vibrate again; with
				// newMsg 0 the ticker is dropped, so an update with no new messages shows no
				// ticker text.
				notificationManger.cancel(NOTIFI_ID);
				if(newMsg==0){
					notifiCon = null;
				}
				Notification notification = new Notification(R.drawable.dorrovel_logo, notifiCon, new Date().getTime());
				// Vibrate only when there are new messages
				if(newMsg>0){
					notification.defaults=Notification.DEFAULT_VIBRATE;
				}
				
				notification.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_NO_CLEAR;
				notification.setLatestEventInfo(appContext, "\u79d1\u7814\u5728\u7ebf", showCon, contentIntent);
				notificationManger.notify(NOTIFI_ID, notification);
			}
		}
	}
	
	public void cancel(){
		if(notificationManger!=null){
			notificationManger.cancel(NOTIFI_ID);
		}
	}
	
	private TimerTask task = new TimerTask() {
		@Override
		public void run() {
			if(AppContext.isRollMsg){
				Map<String,String> map = appContext.rollMsg();
				Message msg = new Message();
				msg.obj = map;
				mHandler.sendMessage(msg);
			}
		}
	};

	@Override
	public void onCreate() {
		appContext = (AppContext)getApplicationContext();
		updateMsg();
		super.onCreate();
	}
	


	@Override
	public void onDestroy() {
		timer.cancel();
		timer = null;
		cancel();
		super.onDestroy();
		
	}

}
