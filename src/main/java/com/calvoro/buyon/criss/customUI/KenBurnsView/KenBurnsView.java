/*
 * Drives the whole animation from onDraw. The first usable frame fixes startTime, and each later
 * frame turns the elapsed uptime into a progress value. Each frame then rebuilds the image matrix
 * from that progress and calls invalidate, so another draw follows. Odd periods run progress
 * backwards, so the motion swings back and forth instead of jumping back to the start.
 */
package com.calvoro.buyon.criss.customUI.KenBurnsView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.widget.ImageView;

/**
 * Shows its drawable cropped to the view and slowly pans and zooms it: each move lasts 10000 ms,
 * zooming between 1x and 1.3x while drifting from one corner towards the opposite one.
 */
public class KenBurnsView extends ImageView {

    private static final long DURATION = 10000;
    private static final float MAX_SCALE = 1.3F;

    private final Matrix drawMatrix = new Matrix();
    /**
     * -1 means no usable frame has been drawn yet. The first one sets the clock, so the motion
     * starts when content first shows.
     */
    private long startTime = -1;

    public KenBurnsView(Context context) {
        super(context);
        setScaleType(ScaleType.MATRIX);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();
        int viewWidth = getWidth();
        int viewHeight = getHeight();
        if (drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0
                && viewWidth > 0 && viewHeight > 0) {
            long now = SystemClock.uptimeMillis();
            if (startTime < 0) startTime = now;
            long elapsed = now - startTime;
            // Even periods run forward and odd ones backward. For example, elapsed 13000 ms is
            // period 1, so the raw progress of 0.3 becomes 0.7; elapsed 25000 ms is period 2,
            // which runs forward at 0.5.
            boolean forward = (elapsed / DURATION) % 2 == 0;
            float progress = (elapsed % DURATION) / (float) DURATION;
            if (!forward) progress = 1 - progress;

            int drawableWidth = drawable.getIntrinsicWidth();
            int drawableHeight = drawable.getIntrinsicHeight();
            // Takes the larger ratio so the drawable always covers the whole view. A 1000x500
            // image in a 500x500 view gives max(0.5, 1.0) = 1.0, cropping the sides.
            float fitScale = Math.max(viewWidth / (float) drawableWidth, viewHeight / (float) drawableHeight);
            float scale = fitScale * (1 + (MAX_SCALE - 1) * progress);
            // This is the overflow beyond the view at the current scale. Translating by progress
            // times it moves the visible window from the top-left corner at 0 to the bottom-right
            // edge at 1.
            float extraX = drawableWidth * scale - viewWidth;
            float extraY = drawableHeight * scale - viewHeight;

            drawMatrix.reset();
            drawMatrix.postScale(scale, scale);
            drawMatrix.postTranslate(-extraX * progress, -extraY * progress);
            setImageMatrix(drawMatrix);
            // Always asks for the next frame, so redrawing continues for as long as the view has a
            // drawable and a non-zero size.
            invalidate();
        }
        // Draws with the matrix just set. When the drawable or size is unusable, the last matrix
        // is kept and no further frame is requested.
        super.onDraw(canvas);
    }
}
