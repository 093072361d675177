package net.dorrovel.ddl.android;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import net.dorrovel.ddl.android.app.AppClient;
import net.dorrovel.ddl.android.app.AppContext;
import net.dorrovel.ddl.android.entity.UserEntity;
import net.dorrovel.ddl.android.utils.DialogUtils;
import net.dorrovel.ddl.android.utils.URLManager;

/**
 * Web sign-in / register. Loads the "url" extra in a WebView; the server hands the tokens back by
 * redirecting to URLManager.REDIRENT_URI with accessToken, refreshToken, uid and DisplayName in the
 * query. Those are stored the way AppClient.login stores them, then MainActivity opens.
 */
public class OAuthActivity extends BaseActivity {
	private WebView mWebView;
	/**
	 * Kept in a field so it can be reached without the WebView (tests use it too).
	 */
	WebViewClient mClient;
	private AppContext appContext;
	/**
	 * The redirect can be reported both by shouldOverrideUrlLoading and onPageStarted; only the
	 * first one is handled.
	 */
	private boolean isLogin = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appContext = (AppContext) getApplicationContext();
		mWebView = new WebView(this);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mClient = new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (isRedirect(url)) {
					login(url);
					return true;
				}
				return false;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				if (isRedirect(url)) {
					view.stopLoading();
					login(url);
					return;
				}
				super.onPageStarted(view, url, favicon);
			}
		};
		mWebView.setWebViewClient(mClient);
		setContentView(mWebView);
		mWebView.loadUrl(getIntent().getStringExtra("url"));
	}

	private boolean isRedirect(String url) {
		return url != null && url.contains(URLManager.REDIRENT_URI);
	}

	/**
	 * Same steps as LoginActivity.login after AppClient.login: the team is fetched on a worker
	 * thread, the handler opens the main screen, and the certificate loads after that.
	 */
	public void login(String url) {
		if (isLogin) {
			return;
		}
		isLogin = true;
		Uri uri = Uri.parse(url);
		String accessToken = uri.getQueryParameter("accessToken");
		String refreshToken = uri.getQueryParameter("refreshToken");
		if (accessToken == null || refreshToken == null) {
			Toast.makeText(appContext, R.string.scr_oauth_failed, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		UserEntity user = new UserEntity();
		appContext.setToken(accessToken);
		appContext.setRefreshToken(refreshToken);
		String displayName = uri.getQueryParameter("DisplayName");
		if (displayName != null) {
			AppContext.setUserName(displayName);
			user.setName(displayName);
		}
		user.setToken(accessToken);
		user.setRefreshToken(refreshToken);
		user.setAccount(uri.getQueryParameter("uid"));
		user.setLoginSucc(true);
		// A successful login always leaves beta mode.
		AppContext.isBetaModel = false;
		appContext.saveLoginInfo(user);

		final Dialog dia = DialogUtils.showDialog(this, R.string.logining);
		dia.show();
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (dia.isShowing()) {
					dia.dismiss();
				}
				Intent intent = new Intent(appContext, MainActivity.class);
				startActivity(intent);
				finish();
			}
		};
		new Thread(new Runnable() {

			public void run() {
				appContext.getTeam();
				handler.sendEmptyMessage(0);
				AppClient.loadCertificate();
			}
		}).start();
	}
}
