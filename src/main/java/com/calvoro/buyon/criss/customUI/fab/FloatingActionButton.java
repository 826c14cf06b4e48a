/*
 * Draws a clickable circular button in software: a filled circle in the chosen color with a drop
 * shadow, and a bitmap icon centered on it. hide and show scale the view down to zero and back to
 * full size, and the hidden flag decides which call has any effect and whether a finished hide
 * leaves the view gone. The view dims while a finger is down on it. The nested Builder makes a
 * 72dp square button, sets its color and then its icon, and adds it to the activity's content
 * view, so an icon exists before the first draw.
 */
package com.calvoro.buyon.criss.customUI.fab;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;

public class FloatingActionButton
        extends View {

    /**
     * Shared by every instance. The overshoot makes show grow slightly past full size before
     * settling, while the accelerate interpolator makes hide speed up as it shrinks.
     */
    final static OvershootInterpolator overshootInterpolator = new OvershootInterpolator();
    final static AccelerateInterpolator accelerateInterpolator = new AccelerateInterpolator();
    /**
     * Kept for resolving drawable resources in setFloatingActionButtonDrawable(int).
     */
    Context context;
    Paint bitmapPaint;
    Bitmap icon;
    Paint circlePaint;
    /**
     * Tracks the target state, not the animation: it flips as soon as hide or show starts.
     */
    boolean hidden = false;

    public FloatingActionButton(Context context) {
        super(context);
        this.context = context;
        initPaint(Color.WHITE);
    }

    private void initPaint(int color) {
        this.setWillNotDraw(false);
        // Shadows that setShadowLayer adds to shapes need software rendering, so this view's layer
        // is taken off the hardware path.
        this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.circlePaint.setColor(color);
        this.circlePaint.setStyle(Paint.Style.FILL);
        // The shadow blurs over 10px, is shifted 3.5px down, and is black at alpha 100 of 255.
        this.circlePaint.setShadowLayer(10.0f, 0.0f, 3.5f, Color.argb(100, 0, 0, 0));

        bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        // Both paints are rebuilt here, so a color change must be followed by a redraw.
        invalidate();
    }

    public final void hide() {
        if (!hidden) {
            ObjectAnimator scaleOutX = ObjectAnimator.ofFloat(this, "scaleX", 1f, 0f);
            ObjectAnimator scaleOutY = ObjectAnimator.ofFloat(this, "scaleY", 1f, 0f);

            AnimatorSet scale = new AnimatorSet();
            scale.playTogether(scaleOutX, scaleOutY);
            scale.setInterpolator(accelerateInterpolator);
            scale.setDuration(100);
            scale.start();
            // The check lets a show that begins before this 100ms animation ends keep the view
            // visible.
            scale.addListener(new AnimatorListenerAdapter() {
                @Override
                public final void onAnimationEnd(Animator animator) {
                    if (hidden)
                        FloatingActionButton.this.setVisibility(View.GONE);
                }
            });

            // Set at once, so a second hide during the animation does nothing and an immediate
            // show is accepted.
            hidden = true;
        }
    }

    public final void show() {
        if (hidden) {
            // Undoes the GONE that a finished hide leaves behind; without it the scale-in would
            // not be seen.
            this.setVisibility(View.VISIBLE);
            ObjectAnimator scaleInX = ObjectAnimator.ofFloat(this, "scaleX", 0f, 1f);
            ObjectAnimator scaleInY = ObjectAnimator.ofFloat(this, "scaleY", 0f, 1f);

            AnimatorSet scale = new AnimatorSet();
            scale.playTogether(scaleInX, scaleInY);
            scale.setInterpolator(overshootInterpolator);
            scale.setDuration(200);
            scale.start();

            hidden = false;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        this.setClickable(true);
        // The radius is width / 2.6, which is less than half the width and leaves room for the
        // shadow. A 144px view gets center (72, 72) and a radius of about 55.4px, leaving about
        // 16.6px on each side. Both center coordinates come from integer division.
        canvas.drawCircle(getWidth() / 2, getHeight() / 2, (float) (getWidth() / 2.6), this.circlePaint);
        // The icon must be set before the first draw. It is centered by offset: a 48px icon in a
        // 144px view is drawn at (48, 48).
        canvas.drawBitmap(this.icon, (getWidth() - icon.getWidth()) / 2, (getHeight() - icon.getHeight()) / 2, this.bitmapPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every action other than the down event, including moves, restores full opacity. super
        // still handles the click.
        if (event.getAction() == MotionEvent.ACTION_DOWN)
            setAlpha(0.6f);
        else
            setAlpha(1.0f);

        return super.onTouchEvent(event);
    }

    public void setFloatingActionButtonColor(int color) {
        initPaint(color);
    }

    public void setFloatingActionButtonDrawable(int drawable) {
        Drawable toTransform = ContextCompat.getDrawable(context, drawable);
        // Below API 21 the drawable is wrapped by DrawableCompat and mutated, so changes to it
        // stay with this copy.
        if (Build.VERSION.SDK_INT < 21)
            toTransform = android.support.v4.graphics.drawable.DrawableCompat.wrap(toTransform).mutate();

        // The drawable is drawn into a bitmap at its intrinsic size. createBitmap rejects sizes of
        // zero or less, so the drawable must report a positive width and height.
        Bitmap bitmap = Bitmap.createBitmap(toTransform.getIntrinsicWidth(), toTransform.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        toTransform.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());

        toTransform.draw(canvas);

        icon = bitmap;
        invalidate();
    }

    public void setFloatingActionButtonDrawable(Drawable drawable) {
        Drawable toTransform = drawable;
        // Only a BitmapDrawable fits this cast. Its bitmap is used as is, with no scaling.
        icon = ((BitmapDrawable) toTransform).getBitmap();
        invalidate();
    }

    /**
     * Callers set fields directly before build. color, gravity and drawableResId are public;
     * drawable is package-visible.
     */
    public final static class Builder {
        private final Activity activity;
        int size = 0;
        float density = 0.0f;
        private FrameLayout.LayoutParams layoutParams;

        public int color = Color.WHITE;

        Drawable drawable;

        public int drawableResId;

        public int gravity = 85;

        public Builder(Activity activity) {
            this.density = activity.getResources().getDisplayMetrics().density;
            // 72dp converted to pixels; density 2.0 gives 144.
            this.size = dpToPx(72, this.density);
            this.layoutParams = new FrameLayout.LayoutParams(this.size, this.size);
            this.layoutParams.gravity = this.gravity;
            this.activity = activity;
        }

        private static int dpToPx(int dp, float density) {
            // Adding 0.5 before truncating rounds to the nearest pixel: 16dp at density 2.66 is
            // 42.56, plus 0.5 is 43.06, which truncates to 43.
            return (int) ((dp * density) + 0.5f);
        }

        public final FloatingActionButton.Builder withMargins() {
            // Margins are given as left, top, right, bottom. Only right and bottom get 16dp; 0dp
            // stays 0 at any density.
            layoutParams.setMargins(dpToPx(0, this.density), dpToPx(0, this.density), dpToPx(16, this.density),
                    dpToPx(16, this.density));
            return this;
        }

        public final FloatingActionButton build() {
            FloatingActionButton fab;

            fab = new FloatingActionButton(this.activity);

            fab.setFloatingActionButtonColor(this.color);

            // A Drawable object takes precedence. drawableResId is used only when no Drawable is
            // set.
            if (this.drawable != null)
                fab.setFloatingActionButtonDrawable(this.drawable);
            else
                fab.setFloatingActionButtonDrawable(this.drawableResId);

            // Reapplied here because gravity may have changed after the constructor copied it.
            this.layoutParams.gravity = this.gravity;
            ((ViewGroup) this.activity.findViewById(android.R.id.content)).addView(fab, this.layoutParams);
            return fab;
        }
    }
}
