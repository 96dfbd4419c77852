/*
 * Each view makes its own ImageLoader, and setImageFromURL passes the view straight to
 * DisplayImage. Pinch gestures scale the whole view around its pivot, which defaults to the
 * centre, within a range of 1 to 4 times. onTouchEvent feeds every event to the detector and
 * always reports it as handled.
 */
package com.norlelin.thecarconnection;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Full-screen photo that loads its picture through ImageLoader and zooms with a pinch.
 */
public class ZoomImageView extends ImageView {

    private ImageLoader imageLoader;
    private ScaleGestureDetector scaleDetector;
    /**
     * The current zoom factor, kept between 1 and 4 by onScale.
     */
    private float scale = 1f;

    public ZoomImageView(Context context) {
        this(context, null);
    }

    public ZoomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        imageLoader = new ImageLoader(context.getApplicationContext());
        setScaleType(ScaleType.FIT_CENTER);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Example: scale 3.5 and a factor of 1.5 gives 5.25, clamped to 4. Scale 1 and a
                // factor of 0.8 gives 0.8, raised back to 1.
                scale = Math.max(1f, Math.min(scale * detector.getScaleFactor(), 4f));
                setScaleX(scale);
                setScaleY(scale);
                return true;
            }
        });
    }

    public void setImageFromURL(String url) {
        imageLoader.DisplayImage(url, this);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        // Returning true keeps the view receiving the rest of each gesture after the first touch.
        return true;
    }
}
