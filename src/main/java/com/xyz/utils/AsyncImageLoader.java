package com.xyz.utils;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import java.lang.ref.SoftReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Loads remote images on a background thread and keeps them in a soft-reference cache keyed by
 * URL. The callback runs on the main thread.
 */
public class AsyncImageLoader {
    private final Map<String, SoftReference<Drawable>> imageCache = new ConcurrentHashMap<String, SoftReference<Drawable>>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Returns the cached drawable for imageUrl, or null after starting a download whose result
     * is passed to callback. A failed download does not call back.
     */
    public Drawable loadDrawable(final String imageUrl, final ImageCallback callback) {
        SoftReference<Drawable> softReference = imageCache.get(imageUrl);
        if (softReference != null) {
            Drawable drawable = softReference.get();
            if (drawable != null) {
                return drawable;
            }
        }
        new Thread() {
            @Override
            public void run() {
                Drawable drawable = null;
                try {
                    drawable = ImageUtil.loadImageFromUrl(imageUrl);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (drawable == null) {
                    return;
                }
                imageCache.put(imageUrl, new SoftReference<Drawable>(drawable));
                final Drawable loaded = drawable;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.imageLoaded(loaded);
                    }
                });
            }
        }.start();
        return null;
    }

    public interface ImageCallback {
        void imageLoaded(Drawable imageDrawable);
    }
}
