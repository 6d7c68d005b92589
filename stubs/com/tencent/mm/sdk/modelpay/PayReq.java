// A small stand-in for the WeChat open SDK, written from this app's callers (billing stand-in: WeChat is never installed, nothing is paid).
package com.tencent.mm.sdk.modelpay;

/** A pay request, filled from the server's prepay reply. */
public class PayReq {
    public String appId;
    public String partnerId;
    public String prepayId;
    public String packageValue;
    public String nonceStr;
    public String timeStamp;
    public String sign;
}
