/*
 * DisplayImage records the URL each view last asked for. It then shows a memory-cached bitmap at
 * once or queues a PhotoLoader on the shared pool. The loader fetches through getBitmap, stores
 * the result in memory, and posts to the main thread, where the view's recorded URL is checked
 * again. Each instance has its own memory map, but instances built with the same context share the
 * "images" cache folder.
 */
package com.norlelin.thecarconnection;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads pictures by URL into image views: from memory, else from the cache folder, else from the
 * network on a worker thread. A view gets the picture only while it still wants that URL.
 */
public class ImageLoader {

    /**
     * Synchronized because pool threads write it while the main thread reads it.
     */
    private Map<String, Bitmap> memoryCache = Collections.synchronizedMap(new HashMap<String, Bitmap>());
    /**
     * Weak keys let views that are no longer referenced drop out. Each value is the last URL its
     * view asked for.
     */
    private Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
    private File cacheDir;
    // one worker pool for every loader, as adapters and photo pages each make their own loader
    private static ExecutorService executorService = Executors.newFixedThreadPool(3);
    /**
     * Bound to the main looper, so posted results touch views only on the UI thread.
     */
    private static Handler handler = new Handler(Looper.getMainLooper());

    public ImageLoader(Context context) {
        cacheDir = new File(context.getCacheDir(), "images");
        cacheDir.mkdirs();
    }

    public void DisplayImage(String url, ImageView imageView) {
        // a reused view shows nothing of its last picture while its own loads, or when it has none
        imageView.setImageDrawable(null);
        // Recorded before the empty check. A view asked for no picture then holds a null URL, so a
        // load it started earlier fails the check in PhotoLoader and is not shown.
        imageViews.put(imageView, url);
        if (url == null || url.equals("")) {
            return;
        }
        Bitmap bitmap = memoryCache.get(url);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        } else {
            // Two quick requests for the same uncached URL each queue their own download.
            executorService.submit(new PhotoLoader(url, imageView));
        }
    }

    private Bitmap getBitmap(String url) {
        // The file name is the URL's hashCode as text; a hash of -1234 gives the file "-1234".
        File f = new File(cacheDir, String.valueOf(url.hashCode()));
        if (!f.exists()) {
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout(30000);
                conn.setReadTimeout(30000);
                // For an HTTP error status, getInputStream throws an IOException, which reaches
                // the catch below.
                InputStream is = conn.getInputStream();
                OutputStream os = new FileOutputStream(f);
                byte[] buffer = new byte[4096];
                int count;
                while ((count = is.read(buffer)) != -1) {
                    os.write(buffer, 0, count);
                }
                os.close();
                is.close();
                conn.disconnect();
            } catch (IOException e) {
                e.printStackTrace();
                // Deletes the partly written file, so a later call fetches again instead of
                // reading it as cached.
                f.delete();
                return null;
            }
        }
        try {
            InputStream is = new FileInputStream(f);
            // decodeStream returns null for data it cannot decode; run then stops without caching
            // or posting.
            Bitmap bitmap = BitmapFactory.decodeStream(is);
            is.close();
            return bitmap;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    private class PhotoLoader implements Runnable {
        private final String url;
        private final ImageView imageView;

        PhotoLoader(String url, ImageView imageView) {
            this.url = url;
            this.imageView = imageView;
        }

        public void run() {
            final Bitmap bitmap = getBitmap(url);
            if (bitmap == null) {
                return;
            }
            // Cached even if the view has moved on, so a later request for this URL is served at
            // once.
            memoryCache.put(url, bitmap);
            handler.post(new Runnable() {
                public void run() {
                    // The view may have been rebound to another URL while this one loaded; only a
                    // view still wanting this URL gets the picture.
                    if (url.equals(imageViews.get(imageView))) {
                        imageView.setImageBitmap(bitmap);
                    }
                }
            });
        }
    }

    /**
     * Clears the memory map and the cache files but not the view map, so loads already queued
     * still deliver.
     */
    public void clearCache() {
        memoryCache.clear();
        File[] files = cacheDir.listFiles();
        if (files != null) {
            for (File f : files) {
                f.delete();
            }
        }
    }
}
