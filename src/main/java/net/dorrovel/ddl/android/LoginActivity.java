/*
 * Collects an account and password, signs in on a background thread and sends the user on to the
 * next screen. onCreate reads any shared file paths from the "path" extra, then initTitle and
 * initView build the screen. A login click checks that both fields are non-empty before login
 * runs. login shows a progress dialog, calls AppContext.login on a new thread and hands the result
 * back through a Handler built on the UI thread. That Handler closes the dialog and either saves
 * the account and opens the next screen or shows the failure text.
 */
package net.dorrovel.ddl.android;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import net.dorrovel.ddl.android.app.AppClient;
import net.dorrovel.ddl.android.app.AppContext;
import net.dorrovel.ddl.android.entity.UserEntity;
import net.dorrovel.ddl.android.ui.more.SwitchTeamActivity;
import net.dorrovel.ddl.android.utils.DialogUtils;

public class LoginActivity extends BaseActivity implements View.OnClickListener {
	private AutoCompleteTextView  mAccount;
	private EditText   mPassword;
	/**
	 * Accounts remembered from earlier sign-ins. They feed the account field's suggestions, and
	 * each successful login adds its account before the list is written back.
	 */
	private ArrayList<String> data;
	/**
	 * Paths handed over from ShareActivity, or null when the screen was opened without shared
	 * files. This decides where a successful login goes.
	 */
	private ArrayList<String> sharePath;
	private AppContext appContext;
	/**
	 * Values for Message.what, sent from the login thread to its Handler.
	 */
	private final int LOGIN_SUCC = 1;
	private final int LOGIN_FAIE = -1;
	
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_lay);
		appContext  = ((AppContext) getApplicationContext());
		Intent intent = getIntent();
		sharePath = intent.getStringArrayListExtra("path");
		initTitle();
		initView();
	}

	public void initTitle() {
		findViewById(R.id.title_left).setVisibility(View.INVISIBLE);
		findViewById(R.id.title_right).setVisibility(View.INVISIBLE);
		TextView title = (TextView)findViewById(R.id.title_text);
		title.setText("科研在线团队文档库");
	}
	
	/**
	 * Shows the start dialog and dismisses it 3000 ms later from a java.util.Timer task.
	 */
	public void startAnimal(){
		final Dialog dia = DialogUtils.showStartDialog(appContext);
		dia.show();
		Timer   timer    = new Timer();
		TimerTask task   = new TimerTask() {
			
			@Override
			public void run() {
				dia.dismiss();
			}
		};
		timer.schedule(task, 3000);
	}

	public void initView() {
		mAccount = (AutoCompleteTextView) findViewById(R.id.login_account);
		data = appContext.readLoginUser();
		ArrayAdapter<String> adapter = new  ArrayAdapter<String> (this, R.layout.auto_item,R.id.text1,data);
		mAccount.setAdapter(adapter);
		
		View mAccountClear = findViewById(R.id.account_clear);
		mAccountClear.setOnClickListener(this);
		// Each watcher shows its clear button only while its field holds text.
		mAccount.addTextChangedListener(new MyTextWatcher(mAccountClear));
		
		mPassword = (EditText) findViewById(R.id.login_pass);
		View mPassClear = findViewById(R.id.pass_clear);
		mPassClear.setOnClickListener(this);
		mPassword.addTextChangedListener(new MyTextWatcher(mPassClear));
		
		findViewById(R.id.login).setOnClickListener(this);
		// With an existing session, both fields are pre-filled from the credentials AppContext has
		// stored.
		if(appContext.isLogin()){
			mAccount.setText(appContext.getAccount());
			mPassword.setText(appContext.getPass());
		}
	}
	
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_left:
			onBackPressed();
			break;
		case R.id.account_clear:
			mAccount.setText(R.string.desc );
			break;
		case R.id.pass_clear:
			mPassword.setText(R.string.desc);
			break;
		case R.id.login:
			String account = mAccount.getText().toString();
			// An empty field stops here with a toast, so login is only reached when both fields
			// hold text.
			if("".equals(account)){
				Toast.makeText(LoginActivity.this, "请输入账号", Toast.LENGTH_SHORT).show();
				break;
			}
			String password = mPassword.getText().toString();
			if("".equals(password)){
				Toast.makeText(LoginActivity.this, "请输入密码", Toast.LENGTH_SHORT).show();
				break;
			}
			login(account,password);
			break;
		default:
			break;
		}
	}
	
	public void login(final String account , final String password){
		final Dialog dia = DialogUtils.showDialog(this, R.string.logining);
		dia.show();
		// Created on the UI thread, so handleMessage runs there and may touch views and start
		// activities.
		final  Handler handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if(dia.isShowing()){
					dia.dismiss();
				}
				if(msg.what == LOGIN_SUCC){
					// The account is added only once, so repeated logins keep the saved list free
					// of duplicates.
					if(!data.contains(account)){
						data.add(account);
					}
					appContext.saveLoginUser(data);
					Toast.makeText(appContext, "登录成功", Toast.LENGTH_SHORT).show();
					// With shared paths the user goes on to pick a team for them; otherwise the
					// main screen opens. finish then removes the login screen from the back stack.
					if(sharePath != null){
						Intent intent = new Intent(appContext, SwitchTeamActivity.class);
						intent.putStringArrayListExtra("path", sharePath);
						startActivity(intent);
					}else {
						Intent intent = new Intent(appContext, MainActivity.class);
						startActivity(intent);
					}
					finish();
				}else{
					String text = (String) msg.obj;
					// An empty server message falls back to a generic failure text.
					if("".equals(text)){
						text = "登录失败";
					}
					Toast.makeText(appContext, text, Toast.LENGTH_SHORT).show();
				}
			}
		};
		new Thread(new Runnable() {
			
			public void run() {
				UserEntity user = appContext.login(account, password);
				Message msg = new Message();
				// The message is posted before the certificate is loaded, so the UI moves on
				// without waiting for loadCertificate.
				msg.obj = user.getMessage();
				msg.what = user.isLoginSucc()?LOGIN_SUCC:LOGIN_FAIE;
				handler.sendMessage(msg);
				if(user.isLoginSucc()){
					AppClient.loadCertificate();
				}
			}
		}).start();
	}


	public void startMain(){
		Intent intent = new Intent(appContext, MainActivity.class);
		startActivity(intent);
		finish();
	}
	private class MyTextWatcher implements TextWatcher {
		private View mClear;
		public MyTextWatcher(View clear){
			mClear = clear;
		}

		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		/**
		 * Runs after every edit, including setText from the clear buttons and the pre-fill in
		 * initView.
		 */
		public void afterTextChanged(Editable s) {
			if (s.length() > 0) {
				mClear.setVisibility(View.VISIBLE);
			} else {
				mClear.setVisibility(View.GONE);
			}
		}
	}
}
