/*
 * Receives the Open SDK's pay response after WxActivity.onPay sends a PayReq and forwards it to
 * UnityPlugins.PayResult tagged "WxPay". Success is true only when errCode is 0, and errStr is
 * passed as the message either way. Incoming requests are only logged.
 */
package com.ixvatra.pokebel.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.ixvatra.pokebel.unity.UnityPlugins;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    private IWXAPI m_WXapi;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        finish();

        Log.d("Pay","WXPayEntryActivity: onCreate = " + UnityPlugins.getWxAppId());
        m_WXapi = WXAPIFactory.createWXAPI(this, UnityPlugins.getWxAppId());
        // Registers the app id before handling the launching Intent.
        m_WXapi.registerApp(UnityPlugins.getWxAppId());
        m_WXapi.handleIntent(getIntent(), this);
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        setIntent(intent);
        // Reuses the m_WXapi that onCreate built, so it relies on onCreate having run for this
        // instance.
        m_WXapi.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq baseReq) {
        Log.d("Pay","WXPayEntryActivity: onReq = " + baseReq);
    }

    @Override
    public void onResp(BaseResp baseResp) {

        Log.d("Pay","WXPayEntryActivity: onResp = " + baseResp.getType());
        // Responses of any other type are logged and dropped.
        if(baseResp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX){

            Log.d("Pay","WXPayEntryActivity: onResp = " + baseResp.errCode);
            Log.d("Pay","WXPayEntryActivity: onResp = " + baseResp.errStr);
            if(baseResp.errCode == 0){
                UnityPlugins.PayResult(true,baseResp.errStr,"WxPay");
            }else{
                UnityPlugins.PayResult(false,baseResp.errStr,"WxPay");
            }

        }
    }
}
