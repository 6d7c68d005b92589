// A small stand-in for the WeChat open SDK, written from this app's callers (billing stand-in: WeChat is never installed, nothing is paid).
package com.tencent.mm.sdk.openapi;

import android.content.Context;

import com.tencent.mm.sdk.modelpay.PayReq;

public class WXAPIFactory {
    private static volatile String sRegisteredAppId;

    public static IWXAPI createWXAPI(Context context, final String appId) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String id) {
                sRegisteredAppId = id;
                return true;
            }

            @Override
            public boolean isWXAppInstalled() {
                return false;
            }

            @Override
            public boolean sendReq(PayReq req) {
                return false;
            }
        };
    }

    /** The app id last registered through registerApp (null before any). */
    public static String getRegisteredAppId() {
        return sRegisteredAppId;
    }
}
