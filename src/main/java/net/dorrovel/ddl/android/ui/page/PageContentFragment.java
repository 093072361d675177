/*
 * Shows a document's page in a WebView built in code, loading the URL that AppContext.formatUrl
 * makes from itemId, itemType and the team code. The WebViewClient handles links under the app's
 * URL root itself. Page links are rebuilt and loaded in place, and file links load in a second
 * hidden WebView whose title gives the file name for AppContext.loadFile. Links containing
 * "system/switch" are swallowed, mailto links open an email chooser, and other URLs load normally.
 * onKeyDown is not a Fragment callback, so it only takes effect if the host activity forwards key
 * events to it.
 */
package net.dorrovel.ddl.android.ui.page;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;
import android.widget.ZoomButtonsController;

import java.lang.reflect.Field;

import net.dorrovel.ddl.android.app.AppContext;
import net.dorrovel.ddl.android.entity.Document;
import net.dorrovel.ddl.android.utils.SystemUtils;

/**
 * 页面概述面板
 * 
 */
@SuppressLint("ValidFragment")
public class PageContentFragment extends Fragment {

	private WebView mWebView;
	private String itemId;
	private String itemType;
	private AppContext appContext;

	/**
	 * setRetainInstance keeps this instance, and these fields, across configuration changes. The
	 * arguments bring them back when the system rebuilds the fragment through the no-argument
	 * constructor after the process was killed.
	 */
	public PageContentFragment(String itemId, String itemType) {
		this.itemId = itemId;
		this.itemType = itemType;
		Bundle args = new Bundle();
		args.putString("itemId", itemId);
		args.putString("itemType", itemType);
		setArguments(args);
		setRetainInstance(true);
	}

	public PageContentFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		appContext = ((AppContext) getActivity().getApplicationContext());
		// The arguments, not the constructor fields, are the source here, so a fragment rebuilt
		// through the no-argument constructor needs its arguments set.
		itemId = getArguments().getString("itemId");
		itemType = getArguments().getString("itemType");
		initWebView();
		return mWebView;
	}

	@SuppressLint("NewApi")
	public void initWebView() {
		String url = formatUrl(itemId, itemType, appContext.getTeamCode());
		mWebView = new WebView(getActivity());
		WebSettings settings = mWebView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);
		settings.setBuiltInZoomControls(true);
		// From API 11, a setting hides the zoom buttons while keeping pinch zoom; older versions
		// hide them through setZoomControlGone.
		if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.HONEYCOMB) {
			settings.setDisplayZoomControls(false);
		} else {
			setZoomControlGone(mWebView);
		}
		mWebView.setWebViewClient(myWebViewClient);
		mWebView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
		this.mWebView.setInitialScale(100);
		// When offline, the view prefers cached copies, so pages seen before can still show.
		if (SystemUtils.isNetworkValid(appContext)) {
			mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		} else {
			mWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		}
		mWebView.loadUrl(url);
	}
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes the back key while the page has history; false leaves it to the
		// caller.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (mWebView.canGoBack())) {
			mWebView.goBack();
			return true;
		}
		return false;
	}
	private WebViewClient myWebViewClient = new WebViewClient() {

		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// A bundled error page replaces the failed page.
			view.loadUrl("file:///android_asset/error.html");
			super.onReceivedError(view, errorCode, description, failingUrl);
		}

		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean isLoading = true;
			if (url.contains(appContext.getUrlManager().URL_ROOT)) {
				if (url.contains("system/switch")) {
					return isLoading;
				}
				// Removing this query keeps the last path segment a bare id.
				url = url.replace("?func=viewImage", "");
				// For a URL ending "/T/file/123", the type is "file", the id is "123" and the team
				// code is "T".
				String itemType = getItemType(url);
				// Shared fields read later by the title callback, which the hidden view keeps from
				// the first file tap, so a second tap before the title arrives overwrites them.
				tempItemId = url.substring(url.lastIndexOf("/") + 1);
				tempTeamCode = getTeamCode(url);
				if (itemType.equals("file")) {
					if (mTempWebView == null) {
						mTempWebView = new WebView(getActivity());
						mTempWebView.setWebChromeClient(new WebChromeClient() {
							public void onReceivedTitle(WebView view, String title) {
								Document doc = new Document();
								doc.setItemId(tempItemId);
								doc.setItemType("DFile");
								// Everything before the last ':' in the title, trimmed, becomes
								// the file name. A title with no ':' is treated as having no view
								// permission.
								if (title.contains(":")) {
									doc.setTitle(title.substring(0, title.lastIndexOf(":")).trim());
									appContext.loadFile(doc, tempTeamCode);
								} else {
									Toast.makeText(appContext, "您没有查看权限", Toast.LENGTH_SHORT).show();
								}
							}
						});
					}
					mTempWebView.loadUrl(url);
					// This client returns true, so the hidden view follows no further links; the
					// load above starts directly through loadUrl.
					mTempWebView.setWebViewClient(new WebViewClient() {
						@Override
						public boolean shouldOverrideUrlLoading(WebView view, String url) {
							return true;
						}
					});
					return isLoading;
				} else if (itemType.equals("page")) {
					// Returning true stops the raw link from loading, so only the rebuilt URL
					// loads.
					url = formatUrl(tempItemId, itemType, getTeamCode(url));
					view.loadUrl(url);
					return isLoading;
				}
			}
			if (url.contains("mailto")) {
				Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("message/rfc822");
                // The recipient is the text after the last ':' in the link.
                intent.putExtra(Intent.EXTRA_EMAIL, new String[] { url.substring(url.lastIndexOf(":") + 1) });
                intent.putExtra(Intent.EXTRA_SUBJECT, "subject goes here");
                intent.putExtra(Intent.EXTRA_TEXT, "");
                PageContentFragment.this.startActivity(Intent.createChooser(intent, "Select email application"));
			} else {
				// False lets the WebView load the URL itself.
				isLoading = false;
			}
			return isLoading;
		}

		public void onLoadResource(WebView view, String url) {
			super.onLoadResource(view, url);
		}

		public void onPageFinished(WebView view, String url) {
		}

	};
	private WebView mTempWebView;
	private String tempItemId;
	private String tempTeamCode;

	/**
	 * Reflection places a controller with hidden buttons into WebView's private zoom field. Any
	 * failure is only printed, which leaves the default controls in place.
	 */
	public void setZoomControlGone(View view) {
		try {
			Field zoomControllerField = WebView.class.getDeclaredField("mZoomButtonsController");
			zoomControllerField.setAccessible(true);
			ZoomButtonsController mZoomButtonsController = new ZoomButtonsController(view);
			mZoomButtonsController.getZoomControls().setVisibility(View.GONE);
			try {
				zoomControllerField.set(view, mZoomButtonsController);
			} catch (IllegalArgumentException e) {

				e.printStackTrace();
			} catch (IllegalAccessException e) {

				e.printStackTrace();
			}
		} catch (SecurityException e) {

			e.printStackTrace();
		} catch (NoSuchFieldException e) {

			e.printStackTrace();
		}
	}

	public String formatUrl(String itemId, String itemType, String teamCode) {
		return appContext.formatUrl(itemId, itemType, teamCode);
	}

	/**
	 * 从一个URL中获得团队代号
	 */
	public String getTeamCode(String url) {
		// Takes the third-to-last path segment. The URL needs at least three '/' or substring gets
		// a negative end and throws.
		String tempUrl = url.substring(0, url.lastIndexOf("/"));
		tempUrl = tempUrl.substring(0, tempUrl.lastIndexOf("/"));
		return tempUrl.substring(tempUrl.lastIndexOf("/") + 1);
	}

	/**
	 * 获得URL里面的itemType
	 */
	public String getItemType(String url) {
		// Takes the second-to-last path segment.
		String tempUrl = url.substring(0, url.lastIndexOf("/"));
		return tempUrl.substring(tempUrl.lastIndexOf("/") + 1);
	}
}
