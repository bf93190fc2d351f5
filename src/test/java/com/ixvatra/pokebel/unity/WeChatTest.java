/*
 * Tests the WeChat and Alipay paths of UnityPlugins with Robolectric. Each test launches the main
 * activity and calls SDKInit, which names Sdk as the receiving game object and onPay and onAuth as
 * its result methods. WeChat is installed into the shadow package manager with the signature
 * constant the open SDK compares against, so requests leave as activity starts aimed at its
 * package. Most calls pass through WxActivity first. Responses are fed straight to the entry
 * activities, and the JSON results are read through Game.
 */
package com.ixvatra.pokebel.unity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.*;
import android.os.*;
import android.util.Base64;

import com.ixvatra.pokebel.Game;
import com.ixvatra.pokebel.MainActivity;
import com.ixvatra.pokebel.wxapi.WXEntryActivity;
import com.ixvatra.pokebel.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelmsg.*;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class WeChatTest {
    /**
     * Base64 of three bytes, used as the thumbnail for shares; the share tests expect exactly
     * these bytes back in thumbData.
     */
    private static final String THUMB = Base64.encodeToString(new byte[] {1, 2, 3}, Base64.DEFAULT);
    private Activity activity;

    @Before
    public void launchGame() {
        Robolectric.buildActivity(MainActivity.class).setup();
        activity = UnityPlayer.currentActivity;
        UnityPlugins.SDKInit(activity, "wx0", "Sdk", "onPay", "onAuth");
    }

    /** Installs WeChat with the signature that the SDK checks, as a phone that has it would. */
    private void installWeChat() {
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        // The signature string is read by reflection from the SDK's WXApiImplComm class, so the
        // installed package matches whatever the SDK compares against.
        weChat.signatures = new Signature[] {new Signature(ReflectionHelpers.<String>getStaticField(
                ReflectionHelpers.loadClass(getClass().getClassLoader(), "com.tencent.mm.opensdk.openapi.WXApiImplComm"),
                "WX_APP_SIGNATURE"))};
        weChat.applicationInfo = new ApplicationInfo();
        weChat.applicationInfo.packageName = weChat.packageName;
        weChat.applicationInfo.metaData = new Bundle();
        weChat.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", "com.tencent.mm.PayEntry");
        shadowOf(activity.getPackageManager()).installPackage(weChat);
    }

    /**
     * Takes the next activity the game activity started, checks it is WxActivity, and runs it with
     * that intent so the request it carries is sent.
     */
    private void runWxActivity() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(WxActivity.class.getName(), intent.getComponent().getClassName());
        Robolectric.buildActivity(WxActivity.class, intent).setup();
    }

    /**
     * Takes the next activity started at application level, checks it targets WeChat's package,
     * and rebuilds the request from the intent extras so its fields can be checked.
     */
    private <T extends BaseReq> T sentToWeChat(T req) {
        Intent intent = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals("com.tencent.mm", intent.getComponent().getPackageName());
        req.fromBundle(intent.getExtras());
        return req;
    }

    @Test
    public void withoutWeChatLoginAndPayReportFailures() throws Exception {
        // Without WeChat installed, login reports an error with platform 3. Pay still goes through
        // WxActivity and then reports that sending failed.
        UnityPlugins.WxLogin(activity, "wx0");
        String result = Game.last("Sdk.onAuth");
        assertTrue(result, result.contains("\"result\":\"error\"") && result.contains("\"platform\":3"));
        UnityPlugins.WxPay(activity, "wx0", "p", "pre", "n", "1", "Sign=WXPay", "s");
        runWxActivity();
        assertEquals("{\"result\":\"error\", \"msg\":\"wx send failed\", \"payType\":\"WxPay\"}", Game.last("Sdk.onPay"));
    }

    @Test
    public void loginSendsAuthRequestAndEntryReportsResponse() throws Exception {
        installWeChat();
        // Login asks for the snsapi_userinfo scope.
        UnityPlugins.WxLogin(activity, "wx0");
        assertEquals("snsapi_userinfo", sentToWeChat(new SendAuth.Req()).scope);

        // A success response maps openId to id and code to token. Once an error code is set, the
        // result becomes error with empty id and token and errStr as msg.
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.openId = "open-1";
        resp.code = "code-1";
        entry.onResp(resp);
        assertEquals("{\"result\":\"success\", \"id\":\"open-1\", \"token\":\"code-1\", \"platform\":3, \"msg\":\"\"}",
                Game.last("Sdk.onAuth"));
        resp.errCode = SendAuth.Resp.ErrCode.ERR_AUTH_DENIED;
        resp.errStr = "denied";
        entry.onResp(resp);
        assertEquals("{\"result\":\"error\", \"id\":\"\", \"token\":\"\", \"platform\":3, \"msg\":\"denied\"}",
                Game.last("Sdk.onAuth"));
    }

    @Test
    public void payHandsOrderToWeChatAndEntryReportsResult() throws Exception {
        installWeChat();
        // The six order fields reach the PayReq unchanged, each in its own field.
        UnityPlugins.WxPay(activity, "wx0", "partner", "prepay", "nonce", "12345", "Sign=WXPay", "sig");
        runWxActivity();
        PayReq req = sentToWeChat(new PayReq());
        assertEquals("partner prepay nonce 12345 Sign=WXPay sig", String.join(" ",
                req.partnerId, req.prepayId, req.nonceStr, req.timeStamp, req.packageValue, req.sign));

        WXPayEntryActivity entry = Robolectric.buildActivity(WXPayEntryActivity.class).setup().get();
        PayResp resp = new PayResp();
        // A fresh PayResp has error code 0 and a null errStr, so success carries the text null as
        // msg.
        entry.onResp(resp);
        assertEquals("{\"result\":\"success\", \"msg\":\"null\", \"payType\":\"WxPay\"}", Game.last("Sdk.onPay"));
        resp.errCode = PayResp.ErrCode.ERR_USER_CANCEL;
        resp.errStr = "cancel";
        entry.onResp(resp);
        assertEquals("{\"result\":\"error\", \"msg\":\"cancel\", \"payType\":\"WxPay\"}", Game.last("Sdk.onPay"));
    }

    @Test
    public void eachShareReachesWeChatWithItsFieldsAndScene() {
        installWeChat();
        // Text and video go to the chat scene, WXSceneSession, and image and web page go to the
        // timeline. Each share runs through WxActivity before reaching WeChat.
        UnityPlugins.WxTextShareMsg(activity, "hello", "text desc");
        runWxActivity();
        SendMessageToWX.Req req = sentToWeChat(new SendMessageToWX.Req());
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
        assertEquals("hello", ((WXTextObject) req.message.mediaObject).text);
        assertEquals("text desc", req.message.description);

        UnityPlugins.WxImageShareTimeline(activity, Base64.encodeToString(new byte[] {9, 9}, Base64.DEFAULT), "image desc", THUMB);
        runWxActivity();
        req = sentToWeChat(new SendMessageToWX.Req());
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
        assertTrue(req.message.mediaObject instanceof WXImageObject);
        assertEquals("image desc", req.message.description);
        assertArrayEquals(new byte[] {1, 2, 3}, req.message.thumbData);

        UnityPlugins.WxVideoShareMsg(activity, "https://example.com/v.mp4", "video title", "video desc", THUMB);
        runWxActivity();
        req = sentToWeChat(new SendMessageToWX.Req());
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
        assertEquals("https://example.com/v.mp4", ((WXVideoObject) req.message.mediaObject).videoUrl);
        assertEquals("video title", req.message.title);
        assertEquals("video desc", req.message.description);

        UnityPlugins.WxWebShareTimeline(activity, "https://example.com/p", "web title", "web desc", THUMB);
        runWxActivity();
        req = sentToWeChat(new SendMessageToWX.Req());
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
        assertEquals("https://example.com/p", ((WXWebpageObject) req.message.mediaObject).webpageUrl);
    }

    @Test
    public void aliPayReportsTheSdkResultThroughTheMainLooper() throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        UnityPlugins.AliPay(activity, "out_trade_no=\"1\"", "a+b/c=");
        String result = Game.last("Sdk.onPay");
        assertTrue(result, result.startsWith("{\"result\":\"error\"") && result.endsWith("\"payType\":\"Alipay\"}"));
        // The logged order info appends the sign URL-encoded, so +, / and = become %2B, %2F and
        // %3D, followed by sign_type RSA.
        assertEquals("AliPayTask: payInfo = out_trade_no=\"1\"&sign=\"a%2Bb%2Fc%3D\"&sign_type=\"RSA\"",
                ShadowLog.getLogsForTag("Pay").get(0).msg);
    }

    @Test
    public void aliPayCountsOnlyStatus9000AsSuccess() throws Exception {
        // The handler is read from a private static field and sent a result string directly, so
        // the parsing is tested without the payment SDK. Only resultStatus 9000 counts as success,
        // and memo becomes msg.
        Handler handler = ReflectionHelpers.getStaticField(UnityPlugins.class, "m_Handler");
        handler.sendMessage(Message.obtain(handler, 0, "resultStatus={9000};memo={paid};result={ok}"));
        assertEquals("{\"result\":\"success\", \"msg\":\"paid\", \"payType\":\"Alipay\"}", Game.last("Sdk.onPay"));
        handler.sendMessage(Message.obtain(handler, 0, "resultStatus={6001};memo={cancelled};result={}"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("{\"result\":\"error\", \"msg\":\"cancelled\", \"payType\":\"Alipay\"}", Game.last("Sdk.onPay"));
    }
}
