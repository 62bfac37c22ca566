package com.xyz.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Decodes local image files scaled down to the size of the view that shows them, on a thread
 * pool, and keeps the results in a memory cache keyed by path.
 */
public class NativeImageLoader {
    private static final NativeImageLoader mInstance = new NativeImageLoader();

    private final LruCache<String, Bitmap> mMemoryCache;
    /**
     * One worker, so decodes run one at a time, in the order they were queued.
     */
    private final ExecutorService mImageThreadPool = Executors.newFixedThreadPool(1);
    /**
     * Callbacks are posted to the main thread so they may touch views.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private NativeImageLoader() {
        // A quarter of the heap, in KB.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        final int cacheSize = maxMemory / 4;
        mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Counted in KB to match the cache size. For example, a 200x200 ARGB_8888 bitmap
                // has 800-byte rows, and 800 * 200 / 1024 = 156 KB.
                return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
            }
        };
    }

    public static NativeImageLoader getInstance() {
        return mInstance;
    }

    /**
     * Returns the cached bitmap for path, or null after queueing a decode whose result is passed
     * to mCallBack on the main thread. mPoint is the target size; 0,0 decodes at full size.
     */
    public Bitmap loadNativeImage(final String path, final Point mPoint, final NativeImageCallBack mCallBack) {
        Bitmap bitmap = mMemoryCache.get(path);
        if (bitmap != null) {
            return bitmap;
        }
        // Copied before queueing, since the caller may change mPoint while the decode waits.
        final int width = mPoint == null ? 0 : mPoint.x;
        final int height = mPoint == null ? 0 : mPoint.y;
        mImageThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap decoded = decodeThumbBitmapForFile(path, width, height);
                // A failed decode is not cached, so a later request for the path tries again; the
                // callback still gets null.
                if (decoded != null) {
                    mMemoryCache.put(path, decoded);
                }
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mCallBack.onImageLoader(decoded, path);
                    }
                });
            }
        });
        return null;
    }

    private Bitmap decodeThumbBitmapForFile(String path, int viewWidth, int viewHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass fills only outWidth and outHeight, without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // computeScale reads the bounds from the first pass, so it must come after it.
        options.inSampleSize = computeScale(options, viewWidth, viewHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * The sample size that keeps the image at least as large as the view on both sides.
     */
    private int computeScale(BitmapFactory.Options options, int viewWidth, int viewHeight) {
        int inSampleSize = 1;
        // An unknown view size (0,0 before the first measure) decodes at full size.
        if (viewWidth <= 0 || viewHeight <= 0) {
            return inSampleSize;
        }
        int bitmapWidth = options.outWidth;
        int bitmapHeight = options.outHeight;
        if (bitmapWidth > viewWidth || bitmapHeight > viewHeight) {
            // For example, a 1600x1200 image for a 400x300 view gives 4 and 4, so it decodes at
            // 400x300.
            int widthScale = Math.round((float) bitmapWidth / (float) viewWidth);
            int heightScale = Math.round((float) bitmapHeight / (float) viewHeight);
            // max(1, ...) because rounding can give 0: a 1000x100 image for a 300x300 view gives 3
            // and 0.
            inSampleSize = Math.max(1, Math.min(widthScale, heightScale));
        }
        return inSampleSize;
    }

    public interface NativeImageCallBack {
        void onImageLoader(Bitmap bitmap, String path);
    }
}
