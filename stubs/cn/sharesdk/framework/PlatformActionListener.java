// A small stand-in for the ShareSDK sharing library (cn.sharesdk.framework), written from this app's callers.
package cn.sharesdk.framework;

/** How a platform's action went; told on the main thread. */
public interface PlatformActionListener {
    void onComplete(Platform platform, int action);

    void onError(Platform platform, int action, Throwable t);
}
