// Stand-in for the WebImageView library, which no registry serves: an ImageView that downloads
// the picture at a URL on a worker thread and shows it.
package com.nikkoaiello.mobile.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

public class WebImageView extends ImageView {

    private volatile String url;

    public WebImageView(Context context) {
        super(context);
    }

    public void setImageFromURL(final String imageUrl) {
        url = imageUrl;
        setImageDrawable(null);
        new Thread(new Runnable() {
            public void run() {
                try {
                    InputStream is = new URL(imageUrl).openStream();
                    final Bitmap bitmap = BitmapFactory.decodeStream(is);
                    is.close();
                    post(new Runnable() {
                        public void run() {
                            if (imageUrl.equals(url)) {
                                setImageBitmap(bitmap);
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
