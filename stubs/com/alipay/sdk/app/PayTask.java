// A small stand-in for Alipay's payment SDK (com.alipay.sdk.app.PayTask), written from this app's
// callers. Billing stand-in: it always answers unpaid (the user cancelled).
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {

    public PayTask(Activity activity) {
    }

    /** Blocking in the real thing, so callers run it off the main thread; here it answers at once. */
    public String pay(String orderInfo, boolean showLoading) {
        return "resultStatus={6001};memo={用户取消};result={}";
    }
}
