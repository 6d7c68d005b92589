// A small stand-in for the ShareSDK sharing library (cn.sharesdk.framework), written from this app's callers.
// share() hands the title, text and URL to the system share intent (ACTION_SEND chooser).
package cn.sharesdk.framework;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public class Platform {
    public static final int ACTION_SHARE = 9;

    /** What to share. */
    public static class ShareParams {
        private String mText, mTitle, mUrl, mImageUrl;

        public void setText(String text) {
            mText = text;
        }

        public void setTitle(String title) {
            mTitle = title;
        }

        public void setUrl(String url) {
            mUrl = url;
        }

        public void setImageUrl(String imageUrl) {
            mImageUrl = imageUrl;
        }
    }

    private final Context mContext;
    private final String mName;
    private PlatformActionListener mListener;

    Platform(Context context, String name) {
        mContext = context;
        mName = name;
    }

    public String getName() {
        return mName;
    }

    public void setPlatformActionListener(PlatformActionListener listener) {
        mListener = listener;
    }

    /**
     * Unlike ShareSDK, which shares through the named platform's own app, this opens the same
     * system chooser whatever mName is. It passes the image URL only as a plain extra and never
     * reports a cancel.
     */
    public void share(ShareParams sp) {
        Throwable error = null;
        try {
            String text = sp.mText == null ? "" : sp.mText;
            if (sp.mUrl != null && !text.contains(sp.mUrl)) text = text.isEmpty() ? sp.mUrl : text + " " + sp.mUrl;
            Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_SUBJECT, sp.mTitle).putExtra(Intent.EXTRA_TEXT, text);
            if (sp.mImageUrl != null) send.putExtra("imageUrl", sp.mImageUrl);
            Intent chooser = Intent.createChooser(send, sp.mTitle == null ? "分享" : sp.mTitle);
            mContext.startActivity(chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (RuntimeException e) {
            error = e;
        }
        final Throwable t = error;
        final PlatformActionListener l = mListener;
        if (l != null) new Handler(Looper.getMainLooper()).post(() -> {
            if (t == null) l.onComplete(this, ACTION_SHARE);
            else l.onError(this, ACTION_SHARE, t);
        });
    }
}
