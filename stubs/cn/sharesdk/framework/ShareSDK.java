// A small stand-in for the ShareSDK sharing library (cn.sharesdk.framework), written from this app's callers.
// No platform SDKs here: every platform shares through the system share sheet.
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {
    private static Context sContext;

    /** The platforms offered, by name. */
    private static final String[] NAMES = {"Wechat", "WechatMoments", "QQ", "SinaWeibo", "ShortMessage"};

    public static void initSDK(Context context) {
        sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /** The platforms, in the order they are offered; empty before initSDK. */
    public static Platform[] getPlatformList() {
        if (sContext == null) return new Platform[0];
        Platform[] list = new Platform[NAMES.length];
        for (int i = 0; i < NAMES.length; i++) list[i] = new Platform(sContext, NAMES[i]);
        return list;
    }
}
