/*
 * Builds and sends WeChat Open SDK requests from the extras of the Intent that starts it: the
 * integer "action" extra picks payment, a chat or timeline share, or a favorite. For shares, the
 * "type" extra picks text, image, video or webpage. onCreate stores the instance in a static field
 * and dispatches. Each share handler registers the app id from UnityPlugins, sends, and then
 * finishes. onPay leaves the activity open and reports only a failed send through
 * UnityPlugins.PayResult. TransactionFinish closes whatever instance the static field holds.
 */
package com.ixvatra.pokebel.unity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXVideoObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WxActivity extends Activity{

    /**
     * Set by each onCreate and cleared by TransactionFinish; it holds only the most recently
     * created instance.
     */
    private static WxActivity wxActivity;

    /**
     * Values 0 to 4 are read from the "action" extra. Values 11 to 14 are read from the "type"
     * extra, which onCreate consults only for SENDTOWX and SENDTOTIMELINE.
     */
    public static class WxActionType{

        public static final int DEFAULT         = 0;
        public static final int WXPAY           = 1;
        public static final int SENDTOWX        = 2;
        public static final int SENDTOTIMELINE  = 3;
        public static final int SENDTOFAVORITE  = 4;
        public static final int SHARETXT        = 11;
        public static final int SHAREIMAGE      = 12;
        public static final int SHAREVIDEO      = 13;
        public static final int SHAREWEB        = 14;
    }

    /**
     * Finishes the stored activity and clears the reference, so a repeated call, or one made
     * before any onCreate, does nothing.
     */
    public static void TransactionFinish(){
        if(wxActivity != null){
            wxActivity.finish();
            wxActivity = null;
        }
    }

    /**
     * Joins the device id, a type label and the current milliseconds with dashes. For example,
     * type "img" at time 1234 gives "<deviceId>-img-1234", and a null type becomes "default".
     */
    private String buildTransaction(final String type) {
        return UnityPlugins.getDeviceId(this) + "-" + (type == null ? "default" : type)  + "-" + String.valueOf(System.currentTimeMillis());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stored before dispatch so TransactionFinish can close this instance later; onPay never
        // calls finish itself.
        wxActivity = this;
        Intent intent = getIntent();
        // A missing "action" extra reads as 0, which is DEFAULT and closes the activity at once.
        int action = intent.getIntExtra("action",0);

        switch (action){
            case WxActionType.DEFAULT:
                finish();
                break;
            case WxActionType.WXPAY:
                onPay(intent);
                break;
            // Chat and timeline shares run the same handlers; the destination comes from the
            // "scene" extra, not from the action code.
            case WxActionType.SENDTOWX:
            case WxActionType.SENDTOTIMELINE:
                // A missing "type" extra reads as 0, which matches no share type and falls to the
                // default branch.
                switch (intent.getIntExtra("type",0)){
                    case WxActionType.SHARETXT:
                        onTextShareMsg(intent);
                        break;
                    case WxActionType.SHAREIMAGE:
                        onImageShareMsg(intent);
                        break;
                    case WxActionType.SHAREVIDEO:
                        onVideoShareMsg(intent);
                        break;
                    case WxActionType.SHAREWEB:
                        onWebShareMsg(intent);
                        break;
                    default:
                        finish();
                        break;
                }
                break;
            case WxActionType.SENDTOFAVORITE:
                onAddFavorite(intent);
                break;
            default:
                finish();
                break;
        }

        return;
    }

    /**
     * Copies seven same-named string extras into a PayReq, so an absent extra becomes null, then
     * sends it. Only a failed send is reported here, as false with "wx send failed". A sent
     * request's outcome reaches UnityPlugins.PayResult through WXPayEntryActivity.onResp.
     */
    protected void onPay(Intent intent){
        IWXAPI api = WXAPIFactory.createWXAPI(this,UnityPlugins.getWxAppId());
        PayReq payReq = new PayReq();

        payReq.appId        =intent.getStringExtra("appId");
        payReq.partnerId    =intent.getStringExtra("partnerId");
        payReq.prepayId     =intent.getStringExtra("prepayId");
        payReq.nonceStr     =intent.getStringExtra("nonceStr");
        payReq.timeStamp    =intent.getStringExtra("timeStamp");
        payReq.packageValue =intent.getStringExtra("packageValue");
        payReq.sign         =intent.getStringExtra("sign");

        boolean result = api.sendReq(payReq);
        if(!result){
            UnityPlugins.PayResult(false,"wx send failed","WxPay");
            return;
        }
    }

    /**
     * Each share handler follows the same sequence: if registerApp fails, it finishes without
     * sending; otherwise it sends and finishes whether or not sendReq succeeded. No result goes
     * back to UnityPlugins, only a log line.
     */
    protected void onTextShareMsg(Intent intent){

        Log.d("Share","WxActivity: onTextShareMsg");
        WXTextObject textObject = new WXTextObject();
        textObject.text = intent.getStringExtra("text");

        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = textObject;
        msg.description = intent.getStringExtra("description");

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        IWXAPI api = WXAPIFactory.createWXAPI(this,UnityPlugins.getWxAppId());

        if (!api.registerApp(UnityPlugins.getWxAppId())) {
            Log.d("Share","WxActivity: wx init failed");
            finish();
            return;
        }

        req.transaction = buildTransaction("text");
        req.message = msg;
        // With no "scene" extra the message goes to WXSceneSession, a chat.
        req.scene = intent.getIntExtra("scene",SendMessageToWX.Req.WXSceneSession);

        boolean result = api.sendReq(req);
        if(!result){
            Log.d("Share","WxActivity: wx send failed");
        }
        finish();
        return;
    }

    protected void onImageShareMsg(Intent intent){

        Log.d("Share","WxActivity: onImageShareMsg");
        // "bitmap" carries encoded image bytes that BitmapFactory decodes, while "thumbData" is
        // passed through undecoded as the thumbnail.
        byte[] bit = intent.getByteArrayExtra("bitmap");
        Bitmap bitmap = BitmapFactory.decodeByteArray(bit,0,bit.length);

        WXImageObject imgObj = new WXImageObject(bitmap);
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = imgObj;
        msg.description = intent.getStringExtra("description");
        msg.thumbData = intent.getByteArrayExtra("thumbData");

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        IWXAPI api = WXAPIFactory.createWXAPI(this,UnityPlugins.getWxAppId());

        if (!api.registerApp(UnityPlugins.getWxAppId())) {
            Log.d("Share","WxActivity: wx init failed");
            finish();
            return;
        }

        req.transaction = buildTransaction("img");
        req.message = msg;
        req.scene = intent.getIntExtra("scene",SendMessageToWX.Req.WXSceneSession);

        boolean result = api.sendReq(req);
        if(!result){
            Log.d("Share","WxActivity: wx send failed");
        }

        finish();
        return;
    }

    /**
     * The video is shared by URL, not by file content, with the title, description and thumbnail
     * bytes taken from the Intent.
     */
    protected void onVideoShareMsg(Intent intent){

        Log.d("Share","WxActivity: onVideoShareMsg");
        // 初始化一个 WXVideoObject，填写视频路径
        WXVideoObject video = new WXVideoObject();
        video.videoUrl = intent.getStringExtra("videoUrl");

        // 用 WXVideoObject 对象初始化一个 WXMediaMessage 对象
        WXMediaMessage msg = new WXMediaMessage(video);
        msg.title = intent.getStringExtra("title");
        msg.description = intent.getStringExtra("description");
        msg.thumbData = intent.getByteArrayExtra("thumbData");

        // 构造一个 Req
        SendMessageToWX.Req req = new SendMessageToWX.Req();

        IWXAPI api = WXAPIFactory.createWXAPI(this,UnityPlugins.getWxAppId());

        if (!api.registerApp(UnityPlugins.getWxAppId())) {
            Log.d("Share","WxActivity: wx init failed");
            finish();
            return;
        }

        req.transaction = buildTransaction("video");
        req.message = msg;
        req.scene = intent.getIntExtra("scene",SendMessageToWX.Req.WXSceneSession);

        boolean result = api.sendReq(req);
        if(!result){
            Log.d("Share","WxActivity: wx send failed");
        }

        finish();
        return;
    }

    /**
     * Mirrors onVideoShareMsg, with a WXWebpageObject built from "webpageUrl" in place of the
     * video object.
     */
    protected void onWebShareMsg(Intent intent){
        Log.d("Share","WxActivity: onWebShareMsg");
        WXWebpageObject web = new WXWebpageObject();
        web.webpageUrl = intent.getStringExtra("webpageUrl");

        WXMediaMessage msg = new WXMediaMessage(web);
        msg.title = intent.getStringExtra("title");
        msg.description = intent.getStringExtra("description");

        msg.thumbData = intent.getByteArrayExtra("thumbData");

        SendMessageToWX.Req req = new SendMessageToWX.Req();

        IWXAPI api = WXAPIFactory.createWXAPI(this,UnityPlugins.getWxAppId());

        if (!api.registerApp(UnityPlugins.getWxAppId())) {
            Log.d("Share","WxActivity: wx init failed");
            finish();
            return;
        }

        req.transaction = buildTransaction("webpage");
        req.message = msg;
        req.scene = intent.getIntExtra("scene",SendMessageToWX.Req.WXSceneSession);

        boolean result = api.sendReq(req);
        if(!result){
            Log.d("Share","WxActivity: wx send failed");
        }

        finish();
        return;
    }

    /**
     * The favorite action sends nothing and just closes the activity.
     */
    protected void onAddFavorite(Intent intent){
        finish();
    }

}
