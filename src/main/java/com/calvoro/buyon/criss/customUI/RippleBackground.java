/*
 * Layout that, when built from XML attributes, adds six invisible circle views centred in itself.
 * It prepares one AnimatorSet in which each circle grows from 1× to 8× its size while fading from
 * opaque to transparent over 3 seconds, repeating forever. The circles start 500 ms apart, so at
 * any moment they sit at different stages of the wave. The set is built but not started; the
 * public running flag, animator and ripple list are left for callers.
 */
package com.calvoro.buyon.criss.customUI;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.RelativeLayout;

import com.calvoro.buyon.criss.G;
import com.calvoro.buyon.criss.util.Utils;

import java.util.ArrayList;

public class RippleBackground extends RelativeLayout {

    public boolean running = false;
    public AnimatorSet rippleAnimator;
    public ArrayList<RippleView> ripples = new ArrayList<>();
    private int rippleColor;
    private float ringPadding;
    private int duration;
    private int rippleCount;
    private float scale;
    private int rippleDelay;
    private Paint paint;
    private int paintStyle;
    private float maxRadius;
    private RelativeLayout.LayoutParams layoutParams;
    private ArrayList<Animator> animators;

    /**
     * This constructor skips init, so ripples stays empty and rippleAnimator stays null.
     */
    public RippleBackground(Context context) {
        super(context);
    }

    public RippleBackground(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public RippleBackground(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        // In the layout editor nothing is built, so no child views or animators exist.
        if (isInEditMode()) return;

        if (null == attrs) {
            G.showToast("ERROR");
            throw new IllegalArgumentException("Attributes should be provided to this view,");
        }

        rippleColor = Color.parseColor("#85FFFFFF");
        ringPadding = Utils.dpToPx(2);
        maxRadius = Utils.dpToPx(64);
        duration = 3000;
        rippleCount = 6;
        scale = 8f;
        paintStyle = 0;

        // 3000 ms / 6 ripples = 500 ms between the starts of successive ripples.
        rippleDelay = duration / rippleCount;
        paint = new Paint();
        paint.setAntiAlias(true);
        // paintStyle is fixed at 0, so the fill branch always runs and ringPadding ends as 0,
        // replacing the 2 dp set above.
        if (paintStyle == 0) {
            ringPadding = 0;
            paint.setStyle(Paint.Style.FILL);
        } else {
            paint.setStyle(Paint.Style.STROKE);
        }


        paint.setColor(rippleColor);
        // Each circle view is a square of 2 × (maxRadius + ringPadding) pixels, which is 128 dp
        // with zero padding, centred in this layout.
        layoutParams = new RelativeLayout.LayoutParams((int) (2 * (maxRadius + ringPadding)), (int) (2 * (maxRadius + ringPadding)));
        layoutParams.addRule(CENTER_IN_PARENT, TRUE);
        rippleAnimator = new AnimatorSet();
        rippleAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        animators = new ArrayList<>();
        for (int i = 0; i < rippleCount; i++) {
            RippleView rippleView = new RippleView(getContext());
            addView(rippleView, layoutParams);
            ripples.add(rippleView);
            final ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(rippleView, "ScaleX", 1.0f, scale);
            scaleXAnimator.setRepeatCount(ObjectAnimator.INFINITE);
            scaleXAnimator.setRepeatMode(ObjectAnimator.RESTART);
            // Start delays of i × 500 ms (0, 500 … 2500 ms) stagger the six ripples. All three
            // animators of one ripple share the same delay and duration, so scale and fade stay in
            // step.
            scaleXAnimator.setStartDelay(i * rippleDelay);
            scaleXAnimator.setDuration(duration);
            animators.add(scaleXAnimator);
            final ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(rippleView, "ScaleY", 1.0f, scale);
            scaleYAnimator.setRepeatCount(ObjectAnimator.INFINITE);
            scaleYAnimator.setRepeatMode(ObjectAnimator.RESTART);
            scaleYAnimator.setStartDelay(i * rippleDelay);
            scaleYAnimator.setDuration(duration);
            animators.add(scaleYAnimator);
            final ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(rippleView, "Alpha", 1.0f, 0f);
            alphaAnimator.setRepeatCount(ObjectAnimator.INFINITE);
            alphaAnimator.setRepeatMode(ObjectAnimator.RESTART);
            alphaAnimator.setStartDelay(i * rippleDelay);
            alphaAnimator.setDuration(duration);
            animators.add(alphaAnimator);
        }
        rippleAnimator.playTogether(animators);
    }

    /**
     * An inner class, so each circle draws with the enclosing layout's shared paint and
     * ringPadding; each starts invisible.
     */
    public final class RippleView extends View {

        public RippleView(Context context) {
            super(context);
            this.setVisibility(View.INVISIBLE);
        }

        @Override
        protected final void onDraw(Canvas canvas) {
            // Half the smaller side serves as the radius and as both centre coordinates, which
            // centres the circle in the square views that init creates.
            int radius = (Math.min(getWidth(), getHeight())) / 2;
            canvas.drawCircle(radius, radius, radius - ringPadding, paint);
        }
    }
}
