/*
 * Static helpers for building Android views in code: converting dp to pixels, making rounded
 * backgrounds, text labels and selectable chips, wrapping a row in a horizontal scroller, building
 * margin layout params, and formatting money amounts and relative times. Colours for backgrounds
 * go through Pal.bg and text colours through Pal.fg, except where a raw colour is passed on
 * unchanged.
 */
package com.sybevan.raki.app;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

// Tiny view-building helpers (text/chip/round/chipScroller/money/timeAgo).
public final class UiKit {
    private UiKit() {}

    /**
     * Adding 0.5 before the int cast rounds to the nearest pixel for positive values, e.g. 3dp at
     * density 1.5 gives 4.5 + 0.5 = 5.
     */
    public static int dp(Context c, int v) {
        return (int) (v * c.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * The radius is given in dp and converted here, but strokeW is used as raw pixels; a strokeW
     * of 0 or less leaves the border off.
     */
    public static GradientDrawable round(Context c, int bg, int radiusDp, int stroke, int strokeW) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(Pal.bg(bg));
        d.setCornerRadius(dp(c, radiusDp));
        if (strokeW > 0) d.setStroke(strokeW, Pal.bg(stroke));
        return d;
    }

    public static TextView text(Context c, String t, int sp, int color, boolean bold) {
        return textRaw(c, t, sp, Pal.fg(color), bold);
    }

    public static TextView textRaw(Context c, String t, int sp, int color, boolean bold) {
        TextView tv = new TextView(c);
        tv.setText(t);
        tv.setTextSize(sp);
        tv.setTextColor(color);
        if (bold) tv.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return tv;
    }

    /**
     * A selected chip passes its text colour to textRaw unchanged, while an unselected one sends
     * the same colour through Pal.fg; only the unselected background gets a 2px border.
     */
    public static TextView chip(Context c, String t, boolean on) {
        TextView tv = on ? textRaw(c, t, 17, 0xFF1A1A2E, true)
                : text(c, t, 17, 0xFF1A1A2E, true);
        tv.setGravity(Gravity.CENTER);
        tv.setPadding(dp(c, 16), dp(c, 9), dp(c, 16), dp(c, 9));
        tv.setBackground(on ? round(c, 0xFFFFC107, 10, 0xFFFFC107, 0)
                : round(c, 0xFFCBD0EA, 10, 0xFF8E93B5, 2));
        return tv;
    }

    /**
     * Forces the inner row to horizontal and pads it, so callers only need to add chips to inner.
     */
    public static HorizontalScrollView chipScroller(Context c, LinearLayout inner) {
        HorizontalScrollView sc = new HorizontalScrollView(c);
        sc.setHorizontalScrollBarEnabled(false);
        inner.setOrientation(LinearLayout.HORIZONTAL);
        inner.setPadding(dp(c, 12), dp(c, 6), dp(c, 12), dp(c, 6));
        sc.addView(inner);
        return sc;
    }

    public static LinearLayout.LayoutParams margins(int w, int h, int l, int t, int r, int b) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(w, h);
        lp.setMargins(l, t, r, b);
        return lp;
    }

    /** Whole amounts without decimals, otherwise two decimals; "0" for non-numbers. */
    public static String money(Object v) {
        if (!(v instanceof Number)) return "0";
        double n = ((Number) v).doubleValue();
        // Whole values print with no decimal point, e.g. 5.0 gives "5"; 2.5 fails this test and
        // gives "2.50". Locale.US keeps the decimal separator a dot.
        if (n == Math.floor(n)) return String.valueOf((long) n);
        return String.format(Locale.US, "%.2f", n);
    }

    /** Relative age of a millisecond timestamp. */
    public static String timeAgo(long ts) {
        // A timestamp in the future clamps to 0 and reads "just now"; e.g. 7,200,000 ms ago is
        // 7200 s, which gives "2 hr. ago".
        long sec = Math.max(0, System.currentTimeMillis() - ts) / 1000;
        if (sec < 60) return "just now";
        if (sec < 3600) return (sec / 60) + " min. ago";
        if (sec < 86400) return (sec / 3600) + " hr. ago";
        return (sec / 86400) + " d ago";
    }
}
