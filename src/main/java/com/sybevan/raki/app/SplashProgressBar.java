/*
 * Draws a pill-shaped loading bar entirely in onDraw, in three layers. The first is a faint
 * full-width track. The second is a translucent halo of the theme color out to the progress width.
 * The third is an inset gradient running from the color to a lighter tint. setColor and
 * setProgress only store state and request a redraw; the gradient shader is rebuilt on each draw
 * from the current fill width.
 */
package com.sybevan.raki.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;

/**
 * Progress bar: a rounded track with a glowing, themed fill that fills as
 * loading progresses.
 */
public class SplashProgressBar extends View {

    private final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint glow = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private float progress = 0f;
    private int color = 0xFF3D8BFF;

    public SplashProgressBar(Context c) {
        super(c);
        track.setColor(0x33FFFFFF);
        setColor(color);
    }

    public void setColor(int col) {
        this.color = col;
        // The glow keeps the color's RGB but forces alpha to 0x55, so 0xFF3D8BFF becomes
        // 0x553D8BFF.
        glow.setColor((col & 0x00FFFFFF) | 0x55000000);
        fill.setShader(null);
        invalidate();
    }

    /** 0–100 */
    public void setProgress(float p) {
        // Values are clamped into 0..100, so 150 is stored as 100 and -5 as 0.
        this.progress = Math.max(0, Math.min(100, p));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth(), h = getHeight(), r = h / 2f;
        rect.set(0, 0, w, h);
        canvas.drawRoundRect(rect, r, r, track);

        // The fill width never drops below the height, so 0% still shows a circle of diameter h;
        // with w=300, h=20 and 50% it is 150.
        float fw = Math.max(h, w * progress / 100f);
        rect.set(0, 0, fw, h);
        canvas.drawRoundRect(rect, r, r, glow);

        int light = lighten(color, 0.45f);
        fill.setShader(new LinearGradient(0, 0, Math.max(1, fw), 0, color, light, Shader.TileMode.CLAMP));
        // The inset works out to 0.072 × h, about 1.44px on a 20px bar.
        float inset = 0.18f * h * 0.4f;
        float bottom = h - inset;
        // The right edge is kept at least at bottom, so the rect never inverts when fw is small.
        rect.set(inset, inset, Math.max(bottom, fw - inset), bottom);
        canvas.drawRoundRect(rect, r, r, fill);
    }

    private static int lighten(int c, float amt) {
        int r = (c >> 16) & 0xFF, g = (c >> 8) & 0xFF, b = c & 0xFF;
        // Each channel moves amt of the way toward 255; with 0.45, red 61 becomes 61 + 194 × 0.45
        // = 148. Alpha is forced opaque.
        r = (int) (r + (255 - r) * amt);
        g = (int) (g + (255 - g) * amt);
        b = (int) (b + (255 - b) * amt);
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }
}
