/*
 * The frame the smaller screens share: a header with a back arrow and a title over a scrolling
 * column, plus the inputs, buttons and toasts they build with UiKit's colours.
 */
package com.sybevan.raki.app;

import android.app.Activity;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Static helpers only; the private constructor stops instances.
 */
final class Page {
    private Page() {}

    /** Sets the activity's content and returns the column to fill. */
    static LinearLayout open(Activity a, String title) {
        // The root stacks a fixed header above a scroll view; callers fill the returned column,
        // and the back arrow finishes the activity.
        LinearLayout root = new LinearLayout(a);
        root.setOrientation(LinearLayout.VERTICAL);
        // Light-theme colours pass through Pal.bg and Pal.fg, so the same calls give the dark
        // theme's greys when it is on.
        root.setBackgroundColor(Pal.bg(0xFFF4F0FA));
        LinearLayout top = new LinearLayout(a);
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.setPadding(UiKit.dp(a, 14), UiKit.dp(a, 22), UiKit.dp(a, 14), UiKit.dp(a, 8));
        TextView back = UiKit.text(a, "‹", 36, 0xFF111111, false);
        back.setPadding(0, 0, UiKit.dp(a, 16), 0);
        back.setOnClickListener(v -> a.finish());
        top.addView(back);
        top.addView(UiKit.text(a, title, 22, 0xFF111111, true));
        root.addView(top);
        ScrollView sv = new ScrollView(a);
        LinearLayout col = new LinearLayout(a);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(UiKit.dp(a, 16), UiKit.dp(a, 6), UiKit.dp(a, 16), UiKit.dp(a, 40));
        sv.addView(col);
        // Height 0 with weight 1 gives the scroll view all the height left under the header, so
        // only the column scrolls.
        root.addView(sv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        a.setContentView(root);
        return col;
    }

    /**
     * Appends the field to the column with a top margin and returns it so the caller can read it
     * and mark errors; the hint is set as given.
     */
    static EditText input(Activity a, LinearLayout col, String hint, int type) {
        EditText e = new EditText(a);
        e.setHint(hint);
        e.setInputType(type);
        e.setTextColor(Pal.fg(0xFF1A1A2E));
        e.setHintTextColor(Pal.fg(0xFF8A8A99));
        col.addView(e, UiKit.margins(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, UiKit.dp(a, 8), 0, 0));
        return e;
    }

    /**
     * Appends a filled rounded label styled as a button and returns it; the caller attaches the
     * click listener.
     */
    static TextView button(Activity a, LinearLayout col, String label, int color) {
        TextView b = UiKit.textRaw(a, label, 16, 0xFFFFFFFF, true);
        b.setGravity(Gravity.CENTER);
        b.setPadding(0, UiKit.dp(a, 13), 0, UiKit.dp(a, 13));
        b.setBackground(UiKit.round(a, color, 14, 0, 0));
        col.addView(b, UiKit.margins(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, UiKit.dp(a, 14), 0, 0));
        return b;
    }

    /**
     * Every message passes through Lang.t before display and stays up for the long duration.
     */
    static void toast(Activity a, String m) { Toast.makeText(a, Lang.t(m), Toast.LENGTH_LONG).show(); }
}
