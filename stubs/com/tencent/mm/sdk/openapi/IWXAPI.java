// A small stand-in for the WeChat open SDK, written from this app's callers (billing stand-in: WeChat is never installed, nothing is paid).
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelpay.PayReq;

public interface IWXAPI {
    /** Registers this app with WeChat under its app id. */
    boolean registerApp(String appId);

    boolean isWXAppInstalled();

    /** Hands the request to WeChat; false when it could not be sent. */
    boolean sendReq(PayReq req);
}
