/*
 * Tests the web view plugin over the running game activity. Setup launches the player activity and
 * calls Init with the name of the receiving game object. It then finds the plugin's WebView as the
 * first child of the last view in the content frame and keeps its WebViewClient, so URL handling
 * and page events can be called directly. Results reach the game as messages to methods on that
 * named object, read through Game.
 */
package com.galnenia.avabel;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.ixvatra.pokebel.Game;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebViewPluginTest {
    private Activity activity;
    private WebViewPlugin plugin;
    private WebView webView;
    private WebViewClient client;

    @Before
    public void initOverTheGame() {
        Robolectric.buildActivity(ExtendedUnityPlayerActivity.class).setup();
        activity = UnityPlayer.currentActivity;
        plugin = new WebViewPlugin();
        plugin.Init("WebViewObject");
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Init adds its FrameLayout after the player, so the last child of the content frame is
        // the overlay holding the WebView.
        FrameLayout overlay = (FrameLayout) content.getChildAt(content.getChildCount() - 1);
        webView = (WebView) overlay.getChildAt(0);
        client = shadowOf(webView).getWebViewClient();
    }

    @Test
    public void initAddsAHiddenWebViewThatLaterCallsActOn() throws Exception {
        // The WebView starts GONE until SetVisibility(true).
        assertEquals(View.GONE, webView.getVisibility());
        ShadowWebView shadow = shadowOf(webView);

        plugin.LoadURL("https://example.com/a");
        assertEquals("https://example.com/a", shadow.getLastLoadedUrl());
        // LoadData goes through loadDataWithBaseURL. EvaluateJS goes through loadUrl with a
        // javascript: prefix, so the shadow's last loaded URL shows the script.
        plugin.LoadData("<b>hi</b>");
        assertEquals("<b>hi</b>", shadow.getLastLoadDataWithBaseURL().data);
        plugin.EvaluateJS("go()");
        assertEquals("javascript:go()", shadow.getLastLoadedUrl());
        plugin.PostURL("https://example.com/post", new byte[] {1});
        // The second margin argument becomes the top margin: 2 here.
        plugin.SetMargins(1, 2, 3, 4);
        assertEquals(2, ((FrameLayout.LayoutParams) webView.getLayoutParams()).topMargin);
        plugin.SetVisibility(true);
        assertEquals(View.VISIBLE, webView.getVisibility());
        plugin.SetVisibility(false);
        assertEquals(View.GONE, webView.getVisibility());

        // The back and forward states are read from the WebView when asked and reach the game as
        // "true" or "false". GoBackPage then calls goBack once, while GoForwardPage makes no
        // goForward call while the view cannot go forward.
        plugin.CanGoBackPage();
        assertEquals("false", Game.last("WebViewObject.SetGoBackPageState"));
        shadow.setCanGoBack(true);
        plugin.CanGoBackPage();
        assertEquals("true", Game.last("WebViewObject.SetGoBackPageState"));
        plugin.GoBackPage();
        assertEquals(1, shadow.getGoBackInvocations());
        plugin.CanGoForwardPage();
        assertEquals("false", Game.last("WebViewObject.SetGoForwardPageState"));
        plugin.GoForwardPage();
        assertEquals(0, shadow.getGoForwardInvocations());
        plugin.ReloadPage();
        assertEquals(1, shadow.getReloadInvocations());

        // Destroy detaches the WebView from its parent.
        plugin.Destroy();
        assertNull(webView.getParent());
    }

    @Test
    public void appSchemesGoToTheGame() throws Exception {
        // Returning true means the WebView does not load the URL itself. The app's own schemes go
        // to per-scheme methods on the game object with the full URL, and the browser scheme's URL
        // is also kept for browserURLString.
        assertTrue(client.shouldOverrideUrlLoading(webView, "asobimobrowser://open?x=1"));
        assertEquals("asobimobrowser://open?x=1", Game.last("WebViewObject.UrlLoading_asobimobrowser"));
        assertEquals("asobimobrowser://open?x=1", plugin.browserURLString());
        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:help@example.com"));
        assertEquals("mailto:help@example.com", Game.last("WebViewObject.UrlLoading_mailto"));
        assertTrue(client.shouldOverrideUrlLoading(webView, "asobimopayment://item"));
        assertEquals("asobimopayment://item", Game.last("WebViewObject.UrlLoading_GooglePayment"));
        assertTrue(client.shouldOverrideUrlLoading(webView, "subscriptioncancel://item"));
        assertEquals("subscriptioncancel://item", Game.last("WebViewObject.UrlLoading_GoogleCanceling"));
    }

    @Test
    public void externalSchemesAndTwitterIntentsOpenOutside() {
        // A scheme the plugin hands to the system is opened with an ACTION_VIEW intent carrying
        // the whole URL, and the WebView is told not to load it.
        assertTrue(client.shouldOverrideUrlLoading(webView, "auonemkt://app"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("auonemkt://app", started.getDataString());

        // An ordinary https link from an ordinary page stays in the WebView: the call returns
        // false and no activity is started.
        plugin.LoadURL("https://example.com/page");
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://example.com/next"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // While a tweet intent page is loaded, its completion page stays inside but any other link
        // opens outside. Once the completion page itself is loaded, even an unrelated link opens
        // outside.
        plugin.LoadURL("https://twitter.com/intent/tweet?text=hi");
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://twitter.com/intent/tweet/complete"));
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://twitter.com/home"));
        assertEquals("https://twitter.com/home", shadowOf(activity).getNextStartedActivity().getDataString());
        plugin.LoadURL("https://twitter.com/intent/tweet/complete");
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://example.com/back"));
        assertEquals("https://example.com/back", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void pageEventsReachTheGame() throws Exception {
        // Page start and finish pass the URL to the game. A load error instead sends the text
        // onReceivedError to CallFromJS; -2 is WebViewClient.ERROR_HOST_LOOKUP.
        client.onPageStarted(webView, "https://example.com/s", null);
        assertEquals("https://example.com/s", Game.last("WebViewObject.OnPageStarted"));
        client.onPageFinished(webView, "https://example.com/s");
        assertEquals("https://example.com/s", Game.last("WebViewObject.OnPageFinished"));
        client.onReceivedError(webView, -2, "offline", "https://example.com/s");
        assertEquals("onReceivedError", Game.last("WebViewObject.CallFromJS"));
    }
}
