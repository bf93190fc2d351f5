/*
 * Receives Open SDK callbacks delivered to this activity and turns a SendAuth response into
 * UnityPlugins.AuthResult. On errCode 0 it passes success, the openId and the authorization code;
 * otherwise it passes failure and errStr. onCreate calls finish but still builds the IWXAPI and
 * handles the launching Intent in the same call. An Intent arriving through onNewIntent reuses
 * that api.
 */
package com.ixvatra.pokebel.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.ixvatra.pokebel.unity.UnityPlugins;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    private IWXAPI m_WXapi;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        finish();

        Log.d("Pay","WXPayEntryActivity: onCreate = " + UnityPlugins.getWxAppId());
        // The third argument is the SDK's signature-check flag; registerApp is not called in this
        // activity.
        m_WXapi = WXAPIFactory.createWXAPI(this, UnityPlugins.getWxAppId(), false);
        // Exceptions thrown while handling the Intent are printed and swallowed, so the activity
        // simply ends.
        try {
            m_WXapi.handleIntent(getIntent(), this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        setIntent(intent);
        m_WXapi.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq baseReq) {

    }

    @Override
    public void onResp(BaseResp baseResp) {

        Log.d("Auth","WXEntryActivity: onResp = " + baseResp.getType());
        // Responses of any other type are only logged.
        if(baseResp.getType() == ConstantsAPI.COMMAND_SENDAUTH){

            Log.d("Auth","WXEntryActivity: onResp = " + baseResp.errCode);
            Log.d("Auth","WXEntryActivity: onResp = " + baseResp.errStr);
            // The type check above is what makes this cast valid.
            SendAuth.Resp resp = (SendAuth.Resp) baseResp;
            if(resp.errCode == 0){
                UnityPlugins.AuthResult(true,baseResp.openId,resp.code,"",UnityPlugins.WECHAT);
            }else{
                UnityPlugins.AuthResult(false,"","",resp.errStr,UnityPlugins.WECHAT);
            }

        }
    }
}
