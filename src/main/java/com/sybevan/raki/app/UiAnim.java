/*
 * Hooks every activity through application lifecycle callbacks: creation time goes into one weak
 * map, and on resume a single global-layout listener is attached to the activity's decor view.
 * Layout events are debounced into one delayed walk of the view tree. The walk gives clickable
 * non-text-field views a scale press effect, and for a short time after creation it fades and
 * slides in the children of vertical LinearLayouts inside scroll views. View tags record which
 * views are already handled, so repeated walks leave them alone.
 */
package com.sybevan.raki.app;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.WeakHashMap;

/**
 * App-wide motion:
 *  - touchable views get a scale press feedback (down→squish, release→spring)
 *  - on freshly opened screens, vertical stacks inside scrollers stagger their
 *    rows in; each row animates only once. Transform-only properties keep it cheap.
 */
public final class UiAnim {

    /**
     * Keys for View.setTag(int, Object); they must stay distinct, since one marks press feedback
     * and the other marks entrance animation.
     */
    private static final int TAG_PRESS = 2131370793;
    private static final int TAG_SEEN = 2131370794;
    // Activity -> creation time. Entrance animations only play for screens that
    // just opened.
    private static final WeakHashMap<Activity, Long> OPENED = new WeakHashMap<>();
    // Activity -> its layout listener, so each activity is hooked only once.
    private static final WeakHashMap<Activity, ViewTreeObserver.OnGlobalLayoutListener> HOOKED = new WeakHashMap<>();

    private UiAnim() {}

    /**
     * Activities created before install() never enter OPENED, so they only get press feedback,
     * never the entrance stagger.
     */
    public static void install(Application app) {
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity a, Bundle b) {
                OPENED.put(a, SystemClock.elapsedRealtime());
            }
            // Runs on every resume, but hook() returns early once the activity is in HOOKED.
            @Override public void onActivityResumed(Activity a) {
                hook(a);
            }
            @Override public void onActivityDestroyed(Activity a) {
                HOOKED.remove(a);
                OPENED.remove(a);
            }
            @Override public void onActivityStarted(Activity a) {}
            @Override public void onActivityPaused(Activity a) {}
            @Override public void onActivityStopped(Activity a) {}
            @Override public void onActivitySaveInstanceState(Activity a, Bundle o) {}
        });
    }

    /** One layout observer per activity, on that activity's own decor view.
     * Layout passes are coalesced into a single walk 60 ms later. */
    private static void hook(Activity a) {
        // With no window nothing is recorded, so the next resume tries again.
        if (HOOKED.containsKey(a) || a.getWindow() == null) return;

        View decor = a.getWindow().getDecorView();
        // A one-element array gives both lambdas a shared mutable flag: only one pass is queued
        // until it runs.
        final boolean[] scheduled = {false};
        final Runnable pass = () -> {
            scheduled[0] = false;
            // Re-check liveness at pass time: a walk queued just before the
            // activity finished must not touch a dying tree.
            if (a.isFinishing() || a.isDestroyed()) return;
            Long t = OPENED.get(a);
            // Fresh means under 1600 ms since creation; a pass at 1700 ms still adds press
            // feedback but starts no entrance animation.
            boolean fresh = t != null && SystemClock.elapsedRealtime() - t < 1600;
            // A new counter per pass restarts stagger delays at zero for rows first seen in a
            // later pass.
            walk(decor, false, fresh, new int[1]);
        };
        ViewTreeObserver.OnGlobalLayoutListener l = () -> {
            if (scheduled[0]) return;
            scheduled[0] = true;
            decor.postDelayed(pass, 60);
        };
        HOOKED.put(a, l);
        decor.getViewTreeObserver().addOnGlobalLayoutListener(l);
        l.onGlobalLayout(); // animate what's already on screen
    }

    private static void walk(View v, boolean inScroll, boolean fresh, int[] staggerIdx) {
        // Hidden or gone subtrees are skipped whole and are handled by a later pass once visible.
        if (v == null || v.getVisibility() != View.VISIBLE) return;
        // clickable views and clickable containers get the press feedback,
        // text fields excluded
        boolean tappable = v.getTag(TAG_PRESS) == null && v.hasOnClickListeners()
                && !(v instanceof EditText);
        if (tappable) {
            v.setTag(TAG_PRESS, Boolean.TRUE);
            addPress(v);
        }
        if (!(v instanceof ViewGroup)) return;
        ViewGroup g = (ViewGroup) v;
        // Once any ancestor is a ScrollView or HorizontalScrollView, the flag passes down to all
        // descendants.
        boolean scrolling = inScroll || g instanceof ScrollView || g instanceof HorizontalScrollView;
        // Entrance stagger only for vertical card stacks inside a scroller,
        // only once (TAG_SEEN), and only when the screen itself is fresh.
        // The delay stops growing after the tenth view.
        boolean stagger = fresh && scrolling && g instanceof LinearLayout
                && ((LinearLayout) g).getOrientation() == LinearLayout.VERTICAL;
        for (int i = 0; i < g.getChildCount(); i++) {
            View c = g.getChildAt(i);
            // Children with zero height are not laid out yet; they stay unmarked and can animate
            // in a later pass.
            if (stagger && c.getTag(TAG_SEEN) == null
                    && c.getVisibility() == View.VISIBLE && c.getHeight() > 0) {
                markSeen(c);
                // The counter is shared across the whole walk, so rows in different stacks
                // continue one sequence; the cap at 9 limits the start delay to 495 ms.
                int dp = Math.min(staggerIdx[0]++, 9);
                c.setAlpha(0f);
                // Starts 22 dp below its place, converted to pixels by screen density.
                c.setTranslationY(22 * c.getResources().getDisplayMetrics().density);
                c.animate().alpha(1f).translationY(0f)
                        .setStartDelay(dp * 55L)      // 55ms waterfall
                        .setDuration(380)
                        .setInterpolator(new DecelerateInterpolator(1.6f))
                        .start();
            }
            // Recursion still enters animated children, but markSeen has already tagged them, so
            // they do not animate again.
            walk(c, scrolling, fresh, staggerIdx);
        }
    }

    private static void markSeen(View target) {
        target.setTag(TAG_SEEN, Boolean.TRUE);
        // Mark the whole subtree so nested rows don't animate again.
        if (target instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) target;
            for (int i = 0; i < g.getChildCount(); i++) markSeen(g.getChildAt(i));
        }
    }

    /**
     * setOnTouchListener replaces any touch listener the view already had.
     */
    private static void addPress(View v) {
        // Read-only listener: returns false so the view's own click / ripple
        // still operate normally.
        v.setOnTouchListener((view, e) -> {
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Shrinks to 95% in 90 ms on touch; release or cancel springs back to full
                    // size over 220 ms with an overshoot.
                    view.animate().scaleX(0.95f).scaleY(0.95f).setDuration(90)
                            .setInterpolator(new DecelerateInterpolator()).start();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    view.animate().scaleX(1f).scaleY(1f).setDuration(220)
                            .setInterpolator(new OvershootInterpolator(2.2f)).start();
                    break;
            }
            return false;
        });
    }
}
