/*
 * Hosts one WebView per instance inside a full-screen FrameLayout overlay on the current Unity
 * activity, and lets the Unity side drive it. Init must run first: it builds the view, its key
 * listener, and a WebViewClient that intercepts custom URL schemes and page events and reports
 * them to the "WebViewObject" game object through UnitySendMessage. Each call that touches the
 * view posts a Runnable to the UI thread, so calls made from Unity in order also run in that
 * order. LoadURL, EvaluateJS, SetMargins and SetVisibility dereference m_webView without a null
 * check, so they expect Init to have run and Destroy not to have run. browser_url_str is written
 * by the client and read or cleared by Unity through plain accessors.
 */
package com.galnenia.avabel;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.unity3d.player.UnityPlayer;

public class WebViewPlugin
{
	private long mDownTime;
	/**
	 * The view owned by this instance. Init replaces it and Destroy sets it to null, which the
	 * null guards in the navigation methods rely on.
	 */
	private WebView m_webView;
	/**
	 * Static, so every instance shares one overlay. It is added once to each activity that Init
	 * runs in, and each Init stacks another WebView inside it.
	 */
	private static FrameLayout layout;
	/**
	 * Last URL intercepted with the browser scheme, held until clearBrowserURLString or the next
	 * such URL; null means none is pending.
	 */
	private String browser_url_str = null;
	/**
	 * Created by Init and dismissed and cleared by Destroy.
	 */
	private ProgressDialog mProgressDialog = null;
	/**
	 * True from onPageStarted until onPageFinished or onReceivedError; written on the UI thread.
	 */
	private boolean mIsLoading = false;

	/**
	 * Prefixes that commonShouldOverrideUrlLoading matches with startsWith; a URL starting with
	 * any of them is forwarded to Unity instead of being loaded.
	 */
	private static final String st_mailto_id             = "mailto:";
	private static final String st_browser_id            = "asobimobrowser://";
	private static final String st_google_payment_id     = "asobimopayment://";
	private static final String st_google_canceling_id   = "subscriptioncancel://";

	public void Init(final String name)
	{
		// Captured once so the whole runnable works with the same activity, even if
		// UnityPlayer.currentActivity changes before it runs.
		final Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable()
		{
			@SuppressLint("JavascriptInterface")
			public void run()
			{
				// Running Init again tears down this instance's previous view first, so the
				// overlay does not keep a stale WebView from it.
				if (m_webView != null)
				{
					layout.removeView(m_webView);
					m_webView.destroy();
				}
				m_webView = new WebView(activity);
				// Starts hidden; SetVisibility(true) reveals it.
				m_webView.setVisibility(WebView.GONE);
				m_webView.setFocusable(true);
				m_webView.setFocusableInTouchMode(true);
				m_webView.setOnKeyListener(new View.OnKeyListener() {
					@Override
					public boolean onKey(View v, int keyCode, KeyEvent event) {

						// Soft-keyboard events and delete return false, leaving them to the
						// WebView's default handling so typing into page inputs still works.
						if ((event.getFlags() & KeyEvent.FLAG_SOFT_KEYBOARD) != 0) return false;
						if (event.getKeyCode() == KeyEvent.KEYCODE_DEL) {
							return false;
						}
						if (event.getAction() == KeyEvent.ACTION_DOWN) {

							// A hardware key goes to the WebView first and then to the Unity
							// activity, and the activity's return value decides whether the event
							// is consumed; a back key, for example, reaches both.
							m_webView.onKeyDown(keyCode, event);

							return UnityPlayer.currentActivity.onKeyDown(keyCode, event);

						}

						if (event.getAction() == KeyEvent.ACTION_UP) {

							m_webView.onKeyUp(keyCode, event);

							return UnityPlayer.currentActivity.onKeyUp(keyCode, event);
						}

						return false;

					}
				});

				mProgressDialog = new ProgressDialog(activity);
				// A new overlay is made when none exists or when the activity has changed, because
				// the old overlay belongs to another activity's view hierarchy.
				if(layout == null || layout.getContext() != activity)
				{
					layout = new FrameLayout(activity);
					activity.addContentView(layout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

					layout.setFocusable(true);
					layout.setFocusableInTouchMode(true);

				}
				// Each WebView fills the overlay; SetMargins later replaces these params to inset
				// it.
				layout.addView(m_webView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.NO_GRAVITY));

				m_webView.setWebChromeClient(new WebChromeClient());
				m_webView.setWebViewClient(new WebViewClient()
				{
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url)
                    {
                        // Pre-N callback; both overloads funnel into one helper so every API level
                        // handles URLs the same way.
                        return commonShouldOverrideUrlLoading(view,url);
                    }

					@RequiresApi(Build.VERSION_CODES.N)
					@Override
					public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
					{
						return commonShouldOverrideUrlLoading(view,request.getUrl().toString());
					}

					// Returns true when the URL is handled here, so the WebView does not load it,
					// and false to let it load. Scheme checks run before the fallback, so a URL
					// starting with the browser scheme is stored in browser_url_str, sent as
					// UrlLoading_asobimobrowser, and never loaded.
					private boolean commonShouldOverrideUrlLoading(WebView view, String url) {
						if(url.startsWith(st_browser_id))
						{
							browser_url_str = url;
							UnityPlayer.UnitySendMessage("WebViewObject", "UrlLoading_asobimobrowser", url);
							return true;
						}
						else if (url.startsWith(st_mailto_id))
						{
							UnityPlayer.UnitySendMessage("WebViewObject", "UrlLoading_mailto", url);
							return true;
						}
						else if (url.startsWith(st_google_payment_id)) {
							UnityPlayer.UnitySendMessage("WebViewObject", "UrlLoading_GooglePayment", url);
							return true;
						}
						else if (url.startsWith(st_google_canceling_id)) {
							UnityPlayer.UnitySendMessage("WebViewObject", "UrlLoading_GoogleCanceling", url);
							return true;
						}
						// 以下のスキームは外部アプリで開く
						else if (url.startsWith("control-auoneidsetting://") ||
								 url.startsWith("ast-servicestart://") ||
								 url.startsWith("auonemkt://"))
						{
							// startActivity throws when no app handles the scheme. The error is
							// only logged and the URL still counts as handled, so the page stays
							// where it is.
							try {
								Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
								Context context = view.getContext();
								context.startActivity(intent);
							} catch(Throwable e) {
								e.printStackTrace();
							}
							return true;
						}
						// Twitterのintentページから別のURLへ遷移する場合は外部で開く
						else
						{
							// Opens the target externally when the current page contains
							// /intent/tweet/complete, or when it contains the host intent path at
							// an index above 0 and the target is not another tweet intent. For
							// example, from .../intent/tweet/complete any target opens outside.
							if( 
								(m_webView != null) &&
								(m_webView.getUrl() != null) &&	
								(
									(m_webView.getUrl().indexOf("/intent/tweet/complete") >= 0) ||
									((m_webView.getUrl().indexOf("twitter.com/intent/") > 0) && (url.indexOf("/intent/tweet/") < 0))
								)
							)
							{
								Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
								Context context = view.getContext();
								context.startActivity(intent);
								return true;
							}
							return false;
						}
					}

					@Override
					public void onPageStarted(WebView view, String url, Bitmap favicon)
					{
						mIsLoading = true;
						UnityPlayer.UnitySendMessage("WebViewObject", "OnPageStarted", url);
                    }

					@Override
					public void onPageFinished(WebView view, String url)
					{
						mIsLoading = false;

						UnityPlayer.UnitySendMessage("WebViewObject", "OnPageFinished", url);
					}

					@Override
					public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
					{
						mIsLoading = false;

                        // Errors are reported on the generic CallFromJS channel with the fixed
                        // text onReceivedError, not with the failing URL or code.
                        UnityPlayer.UnitySendMessage("WebViewObject", "CallFromJS", "onReceivedError");
					}
				});

				WebSettings webSettings = m_webView.getSettings();
				webSettings.setSupportZoom(false);
				// Needed by EvaluateJS, which runs script through javascript: URLs.
				webSettings.setJavaScriptEnabled(true);

				if (Build.VERSION.SDK_INT < 18)
				{
					webSettings.setPluginState(WebSettings.PluginState.ON);
				}
			}
		});
	}

	public void Destroy()
	{
		UnityPlayer.currentActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				// Both guards let Destroy run twice or before Init without a null dereference. The
				// shared layout stays attached for the next Init on the same activity.
				if(mProgressDialog != null)
				{
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}

				if (m_webView != null)
				{
					layout.removeView(m_webView);
					m_webView.destroy();
					m_webView = null;
				}
			}
		});
	}

	public void LoadURL(final String url)
	{
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				m_webView.loadUrl(url);
			}
		});
	}

	public String LoadData()
	{
		try
		{
			UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
				public void run() {
				}
			});
		}
		catch(Exception e)
		{
			return "";
		}

		return m_webView.toString();
	}

	public void LoadData(final String data)
	{
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				// Null base and history URLs; data is loaded as UTF-8 HTML.
				m_webView.loadDataWithBaseURL(null, data, "text/html", "UTF-8", null);
			}
		});
	}

	/**
	 * Read by Unity after a UrlLoading_asobimobrowser message.
	 */
	public String browserURLString() {
		return browser_url_str;
	}

	public void clearBrowserURLString() {
		browser_url_str = null;
	}

	public void PostURL(final String url, final byte[] postData)
	{
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				m_webView.postUrl(url, postData);
			}
		});
	}

	public void EvaluateJS(final String js)
	{
		UnityPlayer.currentActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				// Runs script by loading a javascript: URL; for example, js "f()" becomes
				// "javascript:f()".
				m_webView.loadUrl("javascript:" + js);
			}
		});
	}

	public void SetMargins(int left, int top, int right, int bottom)
	{
		// Params are built on the caller's thread and applied on the UI thread. Margins are in
		// pixels, so (0, 100, 0, 0) leaves a 100-pixel strip above the view.
		final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.NO_GRAVITY);
		params.setMargins(left, top, right, bottom);

		UnityPlayer.currentActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				m_webView.setLayoutParams(params);
			}
		});
	}

	public void SetVisibility(final boolean visibility)
	{
		UnityPlayer.currentActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				if(visibility)
				{
					m_webView.setVisibility(WebView.VISIBLE);
					// Focus goes to the overlay and then to the view, so hardware keys reach the
					// key listener set in Init.
					layout.requestFocus();
					m_webView.requestFocus();
				}
				else
				{
					m_webView.setVisibility(WebView.GONE);
				}

			}
		});
	}

	public void GoBackPage()
	{
		UnityPlayer.currentActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				if (m_webView != null && m_webView.canGoBack()) {
					m_webView.goBack();
				}
			}
		});
	}

	public void GoForwardPage()
	{
		UnityPlayer.currentActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				if (m_webView != null && m_webView.canGoForward()) {
					m_webView.goForward();
				}
			}
		});
	}

	public void ReloadPage()
	{
		UnityPlayer.currentActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				if (m_webView != null )
				{
					m_webView.reload();
				}
			}
		});
	}

	/**
	 * Runs on whatever thread calls it; CanGoBackPage calls it from the UI thread.
	 */
	public boolean CanGoBackPageInternal()
	{
		if (m_webView != null) {
			return m_webView.canGoBack();
		}
		return false;
	}

	public boolean CanGoForwardPageInternal()
	{
		if (m_webView != null) {
			return m_webView.canGoForward();
		}
		return false;
	}

	/**
	 * The answer arrives asynchronously as SetGoBackPageState "true" or "false"; the returned
	 * value is always false and does not reflect the history.
	 */
	public boolean CanGoBackPage()
	{
		UnityPlayer.currentActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				if (CanGoBackPageInternal()) {
					UnityPlayer.UnitySendMessage("WebViewObject", "SetGoBackPageState", "true");
				} else {
					UnityPlayer.UnitySendMessage("WebViewObject", "SetGoBackPageState", "false");
				}
			}
		});
		return false;
	}

	/**
	 * Like CanGoBackPage: the result is sent as SetGoForwardPageState, and the return value is
	 * always false.
	 */
	public boolean CanGoForwardPage()
	{
		UnityPlayer.currentActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				if (CanGoForwardPageInternal()) {
					UnityPlayer.UnitySendMessage("WebViewObject", "SetGoForwardPageState", "true");
				} else {
					UnityPlayer.UnitySendMessage("WebViewObject", "SetGoForwardPageState", "false");
				}

			}
		});
		return false;
	}
}
