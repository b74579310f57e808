/*
 * Tells whether the phone has a network, and shows the dialog the splash screen keeps open while
 * it has none: Retry runs retry, Exit runs finish.
 */
package com.sybevan.raki.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Static helpers only; the private constructor stops instances.
 */
final class NetworkHelper {
    private NetworkHelper() {}

    /**
     * getActiveNetworkInfo and NetworkInfo are deprecated platform calls, hence the suppression.
     */
    @SuppressWarnings("deprecation")
    static boolean isOnline(Context c) {
        ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service counts as offline, as does having no active network.
        NetworkInfo n = cm == null ? null : cm.getActiveNetworkInfo();
        return n != null && n.isConnected();
    }

    /**
     * Builds, shows and returns a modal dialog so the caller can keep or dismiss it; retry or
     * finish runs only after the matching button has dismissed the dialog.
     */
    static Dialog showConnectionDialog(Activity a, Runnable retry, Runnable finish) {
        Dialog d = new Dialog(a);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Back and taps outside cannot close it, so the two buttons are the only ways out.
        d.setCancelable(false);
        LinearLayout box = new LinearLayout(a);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER_HORIZONTAL);
        int p = UiKit.dp(a, 20);
        box.setPadding(p, p, p, p);
        box.setBackground(UiKit.round(a, 0xFFFFFFFF, 18, 0, 0));
        box.addView(UiKit.text(a, "Connection Issue", 19, 0xFF1A1A2E, true));
        TextView msg = UiKit.text(a, "No internet connection detected. Please check your network settings.", 14, 0xFF555566, false);
        msg.setGravity(Gravity.CENTER);
        box.addView(msg, UiKit.margins(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, UiKit.dp(a, 10), 0, UiKit.dp(a, 16)));
        LinearLayout row = new LinearLayout(a);
        TextView exit = UiKit.text(a, "Close", 15, 0xFF555566, true);
        TextView again = UiKit.textRaw(a, "Retry", 15, 0xFFFFFFFF, true);
        // Both buttons get the same centred text and vertical padding.
        for (TextView b : new TextView[]{exit, again}) {
            b.setGravity(Gravity.CENTER);
            b.setPadding(0, UiKit.dp(a, 12), 0, UiKit.dp(a, 12));
        }
        exit.setBackground(UiKit.round(a, 0xFFEDEDF3, 12, 0, 0));
        again.setBackground(UiKit.round(a, 0xFFFF6B18, 12, 0, 0));
        // The Close button runs finish and the Retry button runs retry; each dismisses first, so a
        // retry that opens a new dialog never leaves this one on screen.
        exit.setOnClickListener(v -> { d.dismiss(); finish.run(); });
        again.setOnClickListener(v -> { d.dismiss(); retry.run(); });
        // Width 0 with weight 1 on both buttons splits the row into equal halves whatever their
        // labels, with a left margin only on Retry.
        row.addView(exit, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // Retry's weight is set on the params it was added with, after the add, matching Close's
        // weight of 1; without it Retry would not share the row equally.
        row.addView(again, UiKit.margins(0, ViewGroup.LayoutParams.WRAP_CONTENT, UiKit.dp(a, 10), 0, 0, 0));
        ((LinearLayout.LayoutParams) again.getLayoutParams()).weight = 1;
        box.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        d.setContentView(box);
        // A transparent window background lets the box's rounded corners show instead of the
        // dialog's default frame.
        if (d.getWindow() != null) d.getWindow().setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT));
        d.show();
        Lang.watch(d.getWindow().getDecorView());
        return d;
    }
}
