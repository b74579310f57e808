/*
 * Paints a radial gradient across the view and animates glowing dots that rise, sway and pulse in
 * brightness. Dot positions are stored as fractions of the view size and advanced by elapsed time
 * each frame, so a resize rescales the field without reseeding it. Every dot is one shared
 * prebuilt bitmap scaled to its size and drawn with its own alpha. The frame loop starts on attach
 * and reposts from onDraw until the view is detached.
 */
package com.sybevan.raki.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;

import java.util.Random;

/**
 * Drawn code-free splash background: a soft radial vignette with a slow field
 * of twinkling stars rising and swaying upward. Colors can be changed live
 * via {@link #setColors(int, int, int)}.
 */
public class SplashBackground extends View {

    private static final int DOTS = 26;

    private final Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private Bitmap glow;

    private final float[] xs = new float[DOTS];
    private final float[] ys = new float[DOTS];
    private final float[] radii = new float[DOTS];
    private final float[] speeds = new float[DOTS];
    private final float[] drifts = new float[DOTS];
    private final float[] phases = new float[DOTS];
    private final float[] twinkles = new float[DOTS];

    private final Rect src = new Rect();
    private final RectF dst = new RectF();

    private int bgColor = 0xFF0F2F6B;
    private int edgeColor = 0xFF030814;
    private int dotColor = 0xFF4C8DFF;

    private float density;
    private long last = 0;
    private boolean running = false;

    public SplashBackground(Context c) {
        super(c);
        density = c.getResources().getDisplayMetrics().density;
        Random r = new Random();
        for (int i = 0; i < DOTS; i++) {
            xs[i] = r.nextFloat();
            ys[i] = r.nextFloat();
            // The radius is 2 to 11 dp converted to pixels, and each dot is drawn as a square
            // whose side is 5.2 times its radius.
            radii[i] = (2f + r.nextFloat() * 9f) * density;
            // At 0.010 to 0.040 of the height per second, a dot takes 25 to 100 seconds to cross
            // the view.
            speeds[i] = 0.010f + r.nextFloat() * 0.030f;           // fraction of height / sec
            drifts[i] = (r.nextFloat() - 0.5f) * 0.020f;           // horizontal sway, slow
            // Random phases keep the dots from pulsing in step, and twinkles sets each pulse rate
            // between 0.6 and 2.0 radians per second.
            phases[i] = r.nextFloat() * 6.28f;
            twinkles[i] = 0.6f + r.nextFloat() * 1.4f;
        }
        buildGlow();
    }

    /** Re-theme live (also rebuilds the gradient). */
    public void setColors(int bg, int edge, int dot) {
        bgColor = bg;
        edgeColor = edge;
        // The glow bitmap holds the dot color, so it is rebuilt only when that color changes. The
        // gradient always depends on bg and edge.
        if (dot != dotColor) { dotColor = dot; buildGlow(); }
        rebuildGradient();
        invalidate();
    }

    /** One shared soft-glow bitmap, tinted by the dot color and reused by all dots. */
    private void buildGlow() {
        // The bitmap is 64 px square. Its gradient is opaque out to 22% of the radius, 110 of 255
        // alpha at 55%, and transparent at the rim.
        int n = 64;
        Bitmap bitmap = Bitmap.createBitmap(n, n, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bitmap);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Bright opaque core fading to nothing — a small LIT dot, not a halo.
        int core = Color.argb(255, Color.red(dotColor), Color.green(dotColor), Color.blue(dotColor));
        int mid = Color.argb(110, Color.red(dotColor), Color.green(dotColor), Color.blue(dotColor));
        int edge = Color.argb(0, Color.red(dotColor), Color.green(dotColor), Color.blue(dotColor));
        p.setShader(new RadialGradient(n / 2f, n / 2f, n / 2f,
                new int[]{core, core, mid, edge}, new float[]{0f, 0.22f, 0.55f, 1f}, Shader.TileMode.CLAMP));
        c.drawCircle(n / 2f, n / 2f, n / 2f, p);
        // The old bitmap is recycled only after its replacement is fully drawn, so glow never
        // refers to a recycled bitmap.
        if (glow != null) glow.recycle();
        glow = bitmap;
        src.set(0, 0, n, n);
    }

    private void rebuildGradient() {
        int w = getWidth(), h = getHeight();
        // The size is zero before layout, and onSizeChanged calls this again once the real size is
        // known.
        if (w == 0 || h == 0) return;
        // A 1080x1920 view gives a centre of (540, 806.4) and a radius of 1497.6 px. Its farthest
        // corner is about 1238 px away, so even the corners stay short of the pure edge color.
        float r = Math.max(w, h) * 0.78f;
        bgPaint.setShader(new RadialGradient(w * 0.5f, h * 0.42f, r, bgColor, edgeColor, Shader.TileMode.CLAMP));
    }

    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        rebuildGradient();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        running = true;
        // Resetting last makes the first frame after reattach use a fixed 0.016 s step instead of
        // the whole time spent detached.
        last = 0;
        postInvalidateOnAnimation();
    }

    @Override
    protected void onDetachedFromWindow() {
        running = false;
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth(), h = getHeight();
        canvas.drawRect(0, 0, w, h, bgPaint);

        long now = System.nanoTime();
        // Capping the step at 0.05 s means a stalled frame moves even the fastest dot only 0.002
        // of the height.
        float dt = last == 0 ? 0.016f : Math.min(0.05f, (now - last) / 1_000_000_000f);
        last = now;
        float t = now / 1_000_000_000f;

        for (int i = 0; i < DOTS; i++) {
            // Rise steadily; gently sway left/right like rising smoke.
            ys[i] -= speeds[i] * dt;
            xs[i] += drifts[i] * dt;
            // A dot that rises 5% past the top respawns 5% below the bottom at a random x, and the
            // margin hides its glow during the jump. The horizontal edges wrap the same way.
            if (ys[i] < -0.05f) { ys[i] = 1.05f; xs[i] = (float) Math.random(); }
            if (xs[i] < -0.05f) xs[i] = 1.05f;
            if (xs[i] > 1.05f) xs[i] = -0.05f;

            // Slow, gentle brightness pulse.
            float pulse = 0.5f + 0.5f * (float) Math.sin(t * twinkles[i] + phases[i]);
            // The alpha runs from 0.35 to 1.0, so a pulse of 0 gives 89 out of 255.
            float alpha = 0.35f + 0.65f * pulse;

            // A sine wobble of up to 6 dp each way is added on top of the slow drift in xs.
            float cx = xs[i] * w + (float) Math.sin(t * 0.5f + phases[i]) * 6f * density;
            float cy = ys[i] * h;
            float s = radii[i] * 2.6f;
            dst.set(cx - s, cy - s, cx + s, cy + s);
            dotPaint.setAlpha((int) (alpha * 255f));
            canvas.drawBitmap(glow, src, dst, dotPaint);
        }

        // Rescheduling stops once the view is detached, which ends the animation loop.
        if (running) postInvalidateOnAnimation();
    }
}
