/*
 * Runs a splash screen whose whole view tree is built in code, then styles it from a cached
 * SplashConfig and again from a refreshed one if it arrives in time. After the intro animations
 * start, it checks connectivity; when online, a fixed five-second progress animation drives the
 * bar, percentage and status text, and its natural end opens the next screen. When offline, a
 * dialog offers a retry, which re-runs the check, or a callback that finishes the activity.
 * Infinite animators go into a shared list and the pending navigation goes through one Handler, so
 * that onDestroy can cancel both.
 */
package com.sybevan.raki.app;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.google.firebase.auth.FirebaseAuth;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity {

    /**
     * Length of the 1-to-100 progress animation; nothing in this class ties it to real loading
     * work.
     */
    private static final int LOAD_MS = 5000;

    private SplashBackground bg;
    private ImageView logo;
    private ImageView glowRing;
    private TextView nameText;
    private TextView statusText;
    private SplashProgressBar bar;
    private TextView percentText;

    private ValueAnimator loader;
    private Dialog connectionDialog;
    /**
     * Only used to delay openNext, so onDestroy can remove that one pending post by reference.
     */
    private final Handler handler = new Handler();
    /**
     * Every infinite repeating animator started through loop(), kept so onDestroy can cancel them,
     * since they never end on their own.
     */
    private final List<Animator> loops = new ArrayList<>();
    /**
     * Trimmed URL last applied to the logo, with "" meaning the bundled drawable; comparing
     * against it stops a refreshed config with the same URL from triggering another Glide load.
     */
    private String shownLogoUrl = null;
    /**
     * Set by openNext on first run so a repeat run cannot start a second activity.
     */
    private boolean leaving = false;

    /**
     * Rounds to the nearest pixel, e.g. density 2.75 gives dp(9) = 24.75 + 0.5 = 25.25, truncated
     * to 25.
     */
    private int dp(int v) {
        float d = getResources().getDisplayMetrics().density;
        return (int) (v * d + 0.5f);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The views must exist before applyConfig writes colours and text into them, and before
        // playIntro animates them.
        buildUi();
        applyConfig(SplashConfig.load(this));
        playIntro();
        // The callback is moved onto the UI thread and dropped once the activity is finishing or
        // destroyed (e.g. turned), so late config cannot touch a screen that is gone.
        SplashConfig.refresh(this, cfg -> runOnUiThread(() -> {
            if (!isFinishing() && !isDestroyed()) applyConfig(cfg);
        }));
        checkConnectionThenContinue();
    }

    private TextView label(String text, int sizeSp, boolean bold) {
        TextView t = new TextView(this);
        t.setTag(Lang.NOTR);
        t.setText(text);
        // The int size is read as sp, the TextView default unit.
        t.setTextSize(sizeSp);
        t.setGravity(Gravity.CENTER);
        if (bold) t.setTypeface(Typeface.DEFAULT_BOLD);
        return t;
    }
    
    private void buildUi() {
        FrameLayout root = new FrameLayout(this);
        bg = new SplashBackground(this);
        root.addView(bg, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(Gravity.CENTER);
        FrameLayout logoStack = new FrameLayout(this);
        glowRing = new ImageView(this);
        glowRing.setImageResource(R.drawable.splash_glow);
        logoStack.addView(glowRing, new FrameLayout.LayoutParams(dp(250), dp(250), Gravity.CENTER));
        logo = new ImageView(this);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        logo.setImageResource(R.drawable.app_logo);
        logoStack.addView(logo, new FrameLayout.LayoutParams(dp(150), dp(150), Gravity.CENTER));
        // The 150dp logo sits centred on the 250dp glow ring, so the ring shows as a halo around
        // it.
        column.addView(logoStack, new LinearLayout.LayoutParams(dp(250), dp(250)));
        nameText = label("KHELO ESPORT", 21, true);
        nameText.setLetterSpacing(0.14f);
        LinearLayout.LayoutParams nameLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        nameLp.topMargin = dp(2); // Just slightly separate it from the logo itself
        column.addView(nameText, nameLp);

        FrameLayout.LayoutParams columnLp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        columnLp.bottomMargin = dp(60); // Lifts the logo up from dead center
        root.addView(column, columnLp);

        LinearLayout bottom = new LinearLayout(this);
        bottom.setOrientation(LinearLayout.VERTICAL);
        bottom.setGravity(Gravity.CENTER_HORIZONTAL);
        // Matches the status the loader shows below 40%, so the text does not change when loading
        // begins.
        statusText = label("Checking everything...", 14, true);
        bottom.addView(statusText, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        bar = new SplashProgressBar(this);
        LinearLayout.LayoutParams barLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(11));
        barLp.topMargin = dp(14);
        barLp.leftMargin = dp(22);
        barLp.rightMargin = dp(22);
        bottom.addView(bar, barLp);

        // Matches the loader's start value of 1, so the first update does not jump.
        percentText = label("1%", 24, true);
        LinearLayout.LayoutParams pctLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        pctLp.topMargin = dp(12);
        bottom.addView(percentText, pctLp);

        FrameLayout.LayoutParams bottomLp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        bottomLp.bottomMargin = dp(40);
        bottomLp.leftMargin = dp(20);
        bottomLp.rightMargin = dp(20);
        root.addView(bottom, bottomLp);

        setContentView(root);
    }

    /**
     * Can run twice, with cached then refreshed config, so every step overwrites state rather than
     * adding to it.
     */
    private void applyConfig(SplashConfig c) {
        bg.setColors(c.bgColor, c.bgEdgeColor, c.dotColor);
        getWindow().setStatusBarColor(c.bgEdgeColor);
        getWindow().setNavigationBarColor(c.bgEdgeColor);

        nameText.setText(c.appName);
        nameText.setTextColor(c.textColor);
        // Keeps the bar colour's RGB and forces alpha to 0xCC, e.g. 0xFF2196F3 becomes 0xCC2196F3,
        // giving a partly transparent glow in the accent colour.
        nameText.setShadowLayer(dp(10), 0, 0, (c.barColor & 0x00FFFFFF) | 0xCC000000);

        statusText.setTextColor(lighten(c.textColor));
        percentText.setTextColor(Color.WHITE); 
        percentText.setShadowLayer(dp(8), 0, 0, (c.barColor & 0x00FFFFFF) | 0xCC000000);
        bar.setColor(c.barColor);

        // Forces full opacity so the ring tint stays visible even if the configured dot colour is
        // translucent; the ring's own fade comes from setAlpha below.
        int visibleDot = c.dotColor | 0xFF000000;
        glowRing.setColorFilter(visibleDot, PorterDuff.Mode.SRC_ATOP);
        glowRing.setAlpha(0.55f);

        // Null and blank URLs both become "", which selects the bundled logo.
        String url = c.logoUrl == null ? "" : c.logoUrl.trim();
        String shownSafe = shownLogoUrl != null ? shownLogoUrl : "";
        if (!url.equals(shownSafe)) {
            shownLogoUrl = url;
            if (url.isEmpty()) {
                logo.setImageResource(R.drawable.app_logo);
            } else {
                // Placeholder and error both fall back to the bundled logo, so a slow or failed
                // download never leaves the view empty.
                Glide.with(this).load(url).placeholder(R.drawable.app_logo).error(R.drawable.app_logo).into(logo);
            }
        }
    }

    /**
     * Moves each channel a third of the way toward 255 and forces full opacity, e.g. red 0x30 (48)
     * becomes 48 + 207 / 3 = 117; the input's alpha is dropped.
     */
    private static int lighten(int color) {
        int r = (color >> 16) & 0xFF, g = (color >> 8) & 0xFF, b = color & 0xFF;
        r += (0xFF - r) / 3; g += (0xFF - g) / 3; b += (0xFF - b) / 3;
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    /**
     * Every infinite animator must pass through here, or onDestroy will not stop it.
     */
    private void loop(Animator a) { loops.add(a); a.start(); }

    private void playIntro() {
        logo.setScaleX(0.4f); logo.setScaleY(0.4f); logo.setAlpha(0f);
        ObjectAnimator sx = ObjectAnimator.ofFloat(logo, View.SCALE_X, 0.4f, 1f);
        ObjectAnimator sy = ObjectAnimator.ofFloat(logo, View.SCALE_Y, 0.4f, 1f);
        ObjectAnimator al = ObjectAnimator.ofFloat(logo, View.ALPHA, 0f, 1f);
        AnimatorSet logoIntro = new AnimatorSet();
        logoIntro.playTogether(sx, sy, al);
        logoIntro.setDuration(900);
        logoIntro.setInterpolator(new OvershootInterpolator(1.4f));
        logoIntro.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(Animator animation) {
                // Idle loops start only after the overshoot intro ends, so their 1-to-1.06 scale
                // animators do not compete with the intro's own scale animators on the same view.
                if (!isFinishing() && !isDestroyed()) startLogoLoops();
            }
        });
        logoIntro.start();

        nameText.setAlpha(0f); nameText.setTranslationY(dp(18));
        nameText.animate().alpha(1f).translationY(0f).setStartDelay(450).setDuration(700)
                .setInterpolator(new DecelerateInterpolator()).start();

        statusText.setAlpha(0f);
        statusText.animate().alpha(1f).setStartDelay(300).setDuration(600).start();

        glowRing.setScaleX(0.6f); glowRing.setScaleY(0.6f);
        // The glow pulses between 0.8 and 1.12 with no end, reversing every 1.8 s.
        ObjectAnimator gx = ObjectAnimator.ofFloat(glowRing, View.SCALE_X, 0.8f, 1.12f);
        ObjectAnimator gy = ObjectAnimator.ofFloat(glowRing, View.SCALE_Y, 0.8f, 1.12f);
        for (ObjectAnimator o : new ObjectAnimator[]{gx, gy}) {
            o.setDuration(1800); o.setRepeatMode(ValueAnimator.REVERSE);
            o.setRepeatCount(ValueAnimator.INFINITE);
            o.setInterpolator(new AccelerateDecelerateInterpolator());
            loop(o);
        }
    }

    private void startLogoLoops() {
        // Float and breathing share a 1.6 s period while rotation uses 2.4 s, so the sway drifts
        // in and out of step with the bob.
        ObjectAnimator bob = ObjectAnimator.ofFloat(logo, View.TRANSLATION_Y, 0f, -dp(9));
        bob.setDuration(1600);
        ObjectAnimator sx = ObjectAnimator.ofFloat(logo, View.SCALE_X, 1f, 1.06f);
        ObjectAnimator sy = ObjectAnimator.ofFloat(logo, View.SCALE_Y, 1f, 1.06f);
        sx.setDuration(1600); sy.setDuration(1600);
        ObjectAnimator rot = ObjectAnimator.ofFloat(logo, View.ROTATION, -4f, 4f);
        rot.setDuration(2400);
        for (ObjectAnimator o : new ObjectAnimator[]{bob, sx, sy, rot}) {
            o.setRepeatMode(ValueAnimator.REVERSE);
            o.setRepeatCount(ValueAnimator.INFINITE);
            o.setInterpolator(new AccelerateDecelerateInterpolator());
            loop(o);
        }
    }

    private void startLoading() {
        // A retry through the connection dialog can call this again; cancelling the old loader
        // makes its listener skip navigation.
        if (loader != null) loader.cancel();
        loader = ValueAnimator.ofFloat(1f, 100f);
        loader.setDuration(LOAD_MS);
        loader.setInterpolator(new LinearInterpolator());
        loader.addUpdateListener(a -> {
            float v = (float) a.getAnimatedValue();
            bar.setProgress(v);
            // Thresholds use the rounded value, e.g. 39.6 rounds to 40 and already shows "Loading
            // your data...".
            int pct = Math.round(v);
            percentText.setText(pct + "%");
            String s = pct < 40 ? "Checking everything..." : pct < 80 ? "Loading your data..."
                    : pct < 100 ? "Almost ready..." : "Ready!";
            statusText.setText(s);
        });
        loader.addListener(new AnimatorListenerAdapter() {
            // Animator calls onAnimationEnd after onAnimationCancel as well, so this flag lets
            // only a natural finish navigate.
            boolean cancelled = false;
            @Override public void onAnimationCancel(Animator animation) { cancelled = true; }
            @Override public void onAnimationEnd(Animator animation) {
                // The short delay keeps "Ready!" and 100% on screen briefly before leaving.
                if (!cancelled) handler.postDelayed(openNext, 350);
            }
        });
        loader.start();
    }

    /**
     * A signed-in Firebase user goes to HomeActivity and anyone else to LoginActivity; this
     * activity then finishes, so Back does not return to the splash.
     */
    private final Runnable openNext = () -> {
        if (leaving) return;
        leaving = true;
        Class<?> next;
        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            next = HomeActivity.class;
        } else {
            next = LoginActivity.class;
        }
        startActivity(new Intent(this, next));
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        finish();
    };

    private void checkConnectionThenContinue() {
        if (NetworkHelper.isOnline(this)) startLoading();
        else connectionDialog = NetworkHelper.showConnectionDialog(this, this::checkConnectionThenContinue, this::finish);
    }

    @Override
    protected void onDestroy() {
        // Removing the delayed post stops a destroyed activity from starting the next screen.
        handler.removeCallbacks(openNext);
        if (loader != null) loader.cancel();
        for (Animator a : loops) a.cancel();
        loops.clear();
        // Dismissing avoids leaking a dialog still attached to this activity's window.
        if (connectionDialog != null && connectionDialog.isShowing()) connectionDialog.dismiss();
        super.onDestroy();
    }
}
