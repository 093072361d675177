/*
 * Shows the splash image, then decides whether to open the main screen or sign-in. Without a
 * network it goes straight to MainActivity when a token is stored, and otherwise stays on the
 * splash. With a network, verifyToken checks the refresh token and calls start no sooner than 2000
 * ms after it began. start then routes on the isVerify result.
 */
package net.dorrovel.ddl.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import java.util.Timer;
import java.util.TimerTask;

import net.dorrovel.ddl.android.app.AppClient;
import net.dorrovel.ddl.android.app.AppContext;
import net.dorrovel.ddl.android.utils.SystemUtils;
import net.dorrovel.ddl.android.utils.UpdateManger;

public class LogoActivity extends BaseActivity {
	AppContext appContext;
	private  boolean isVerify =  false;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		appContext = (AppContext)getApplicationContext();
		UpdateManger.updateState  = -1;
		findViewById(R.id.about_title).setVisibility(View.GONE);
		findViewById(R.id.version).setVisibility(View.GONE);
		ImageView loadImg = (ImageView) findViewById(R.id.about);
		loadImg.setBackgroundResource(R.drawable.start);
		if(!SystemUtils.isNetworkValid(this)){
			if(AppContext.getInstance().getToken() != null){
				Intent intent = new Intent(appContext, MainActivity.class);
				startActivity(intent);
				finish();
			}
			return;
		}
		
		verifyToken();
	}
	
	
	public void verifyToken(){
		final  Timer timer   = new Timer();
		final TimerTask task = new TimerTask() {
			@Override
			public void run() {
				start();
				timer.cancel();
			}
		};
		// Without a refresh token there is nothing to verify, so isVerify stays false and start
		// opens sign-in after the 2000 ms pause.
		if(appContext.getRefreshToken() == null){
			timer.schedule(task, 2000);
		}else {
			 final long time = System.currentTimeMillis();
		     new Thread(new Runnable() {
				
				@Override
				public void run() {
					
					isVerify = AppClient.VerifyToken();
					long currentTime = System.currentTimeMillis();
					// Pads the splash to 2000 ms. If verification took 500 ms, start runs 1500 ms
					// later; past 2000 ms it runs at once on this worker thread.
					if(currentTime-time > 2000){
						start();	
						timer.cancel();
					}else {
						timer.schedule(task, 2000-(currentTime-time));
					}
				}
			}).start();
		}
	}
	
	public void startLogin(){
		Intent intent = new Intent(this, SignInActivity.class);
		startActivity(intent);
	}
	
	public void start(){
		if(isVerify){
			Intent intent = new Intent(appContext, MainActivity.class);
			startActivity(intent);
			AppClient.loadCertificate();
		}else{
			startLogin();
		}
		finish();
	}
	


}
