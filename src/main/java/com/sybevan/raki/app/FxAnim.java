/*
 * Small view effects: a capped text scale for each new screen, a floating bob, a moving colour
 * gradient and a pulse. Each looping effect stops when its view leaves the window.
 */
package com.sybevan.raki.app;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.util.DisplayMetrics;
import android.view.View;

final class FxAnim {
    /** Largest text scale the built-in layouts are made for. */
    private static final float MAX_TEXT_SCALE = 1.15f;

    private FxAnim() {}

    /** Caps the phone's font size so that the hand-built screens keep their shape. */
    @SuppressWarnings("deprecation")
    static void applyTextScale(Activity a) {
        DisplayMetrics dm = a.getResources().getDisplayMetrics();
        if (dm.scaledDensity > dm.density * MAX_TEXT_SCALE) dm.scaledDensity = dm.density * MAX_TEXT_SCALE;
    }

    private static void loop(View v, ValueAnimator anim) {
        anim.setRepeatCount(ValueAnimator.INFINITE);
        anim.setRepeatMode(ValueAnimator.REVERSE);
        v.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View view) { if (!anim.isStarted()) anim.start(); }
            @Override public void onViewDetachedFromWindow(View view) { anim.cancel(); }
        });
        if (v.isAttachedToWindow()) anim.start();
    }

    /** Moves the view up by dp and back, every ms milliseconds. */
    static void floatY(View v, int dp, int ms) {
        ObjectAnimator a = ObjectAnimator.ofFloat(v, View.TRANSLATION_Y, 0f, -UiKit.dp(v.getContext(), dp));
        a.setDuration(ms);
        loop(v, a);
    }

    /** A rounded gradient of colours whose stops keep sliding along the view. */
    static void colorFlow(View v, int[] colors, int radiusDp, int stroke, int strokeW) {
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors);
        g.setCornerRadius(UiKit.dp(v.getContext(), radiusDp));
        if (strokeW > 0) g.setStroke(strokeW, stroke);
        v.setBackground(g);
        ValueAnimator a = ValueAnimator.ofFloat(0f, colors.length);
        a.setDuration(1500L * colors.length);
        a.addUpdateListener(an -> {
            float f = (float) an.getAnimatedValue();
            int[] now = new int[colors.length];
            for (int i = 0; i < colors.length; i++) {
                float p = (i + f) % colors.length;
                int from = colors[(int) p], to = colors[((int) p + 1) % colors.length];
                now[i] = (int) new android.animation.ArgbEvaluator().evaluate(p - (int) p, from, to);
            }
            g.setColors(now);
        });
        loop(v, a);
    }

    /** Grows the view to scale and back, every ms milliseconds. */
    static void pulse(View v, float scale, int ms) {
        Animator a = ObjectAnimator.ofPropertyValuesHolder(v,
                PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, scale), PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, scale));
        a.setDuration(ms);
        loop(v, (ValueAnimator) a);
    }
}
