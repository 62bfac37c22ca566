/*
 * Base BaseAdapter whose own list methods report an empty list, so subclasses override them and
 * reuse its image helpers. loadImage and loadZoomedImage pass a URL to a per-instance
 * AsyncImageLoader, show any drawable it returns at once, and otherwise let its callback set a
 * bitmap later. parseGalleryPhotoInfo fetches a large photo on a five-thread pool, posts it to the
 * view, and blocks the caller for up to about 200 ms while that fetch runs.
 */
package com.xyz.base.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.xyz.utils.AsyncImageLoader;
import com.xyz.utils.ImageUtil;
import com.xyz.utils.ZoomableSlideImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageLoader extends BaseAdapter  {
    /**
     * Each adapter instance creates its own pool of five threads.
     */
    private ExecutorService executorService = Executors.newFixedThreadPool(5);
    private AsyncImageLoader asyncImageLoader = new AsyncImageLoader();

    @Override
    public int getCount() {
        return 0;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return null;
    }

    public void loadImage(ImageView imageView, String refPhoto){
        Drawable cachedImage = asyncImageLoader.loadDrawable(refPhoto, new AsyncImageLoader.ImageCallback() {
            @Override
            public void imageLoaded(Drawable imageDrawable) {
                Bitmap roundedBitmap = ImageUtil.getRoundedCornerBitmap(ImageUtil.drawableToBitmap(imageDrawable), 0.0F);
                imageView.setImageBitmap(roundedBitmap);
            }
        });
        // A non-null return is a drawable already available, shown right away; on null the view
        // keeps its current image until the callback fires.
        if (cachedImage != null) {
            imageView.setImageDrawable(cachedImage);
        }
    }

    /**
     * Loads Gallery photo info in the background
     *
     * @param bigPicView  a view which contains big picture
     * @param proPhotoUrl url of the photo to load
     */
    protected void parseGalleryPhotoInfo(Context context, ZoomableSlideImageView bigPicView, final String proPhotoUrl) {
        // use ExecutorService to load the image in a background thread
        final List uploaders = new ArrayList();

        executorService.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    // A failed fetch, or a drawable that is not a BitmapDrawable, throws here and
                    // lands in the catch, which skips the marker below, so the caller waits the
                    // full time.
                    final Bitmap bitmap = ((BitmapDrawable) ImageUtil.loadImageFromUrl(proPhotoUrl)).getBitmap();
                    // View.post runs the update on the UI thread, because this task runs on a pool
                    // thread.
                    bigPicView.post(new Runnable() {
                        @Override
                        public void run() {
                            bigPicView.setImageBitmap(bitmap);
                        }
                    });
                    uploaders.add(1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // wait briefly (up to 20 x 10 ms) for the image to be loaded
        for (int i = 0; i < 20; i++) {
            // The list gains its one element only after a successful fetch, so a size of 1 ends
            // the wait early.
            if (uploaders.size() == 1) {
                break;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public void loadZoomedImage(ImageView imageView, String refPhoto, final int width, final int height){
        Drawable cachedImage = asyncImageLoader.loadDrawable(refPhoto, new AsyncImageLoader.ImageCallback() {
            @Override
            public void imageLoaded(Drawable imageDrawable) {
                Bitmap roundedBitmap = ImageUtil.getRoundedCornerBitmap(ImageUtil.zoomBitmap(
                        ImageUtil.drawableToBitmap(imageDrawable), width, height), 0.0F);
                imageView.setImageBitmap(roundedBitmap);
            }
        });
        // A cached drawable is shown as is, without the zoom to width by height that the callback
        // applies.
        if (cachedImage != null) {
            imageView.setImageDrawable(cachedImage);
        }
    }
}
