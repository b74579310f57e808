/*
 * Builds the whole screen in code from a vertical LinearLayout and keeps it in step with KheloApp.
 * onCreate registers the refresh runnable through KheloApp.setStatusListener and calls bind once.
 * bind closes the screen as soon as KheloApp.isAppOff() is false, and otherwise shows
 * KheloApp.offReason(). onDestroy removes the same runnable. The close button and the back key
 * both go through exitApp, which ends the task's activities and then kills the process, so the
 * user cannot return into the app from here.
 */
package com.sybevan.raki.app;

import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/** Blocks the whole app with a colourful maintenance screen when an admin turns the app off. Auto-closes once it's back on. */
public class AppClosedActivity extends AppCompatActivity {
    private TextView reasonTv;
    /**
     * One Runnable instance is kept in a field, so the object passed to setStatusListener in
     * onCreate is the same one later passed to clearStatusListener in onDestroy.
     */
    private final Runnable refresh = this::bind;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // dark status/nav bars matching the background
        getWindow().setStatusBarColor(0xFF0B1020);
        getWindow().setNavigationBarColor(0xFF0B1020);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        // The top and bottom gradient stops equal the status and navigation bar colour set above,
        // so the bars blend into the edges.
        root.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xFF0B1020, 0xFF111B3A, 0xFF0B1020}));
        root.setPadding(dp(24), dp(24), dp(24), dp(24));

        TextView icon = new TextView(this);
        icon.setText("\uD83D\uDD12");
        icon.setTextSize(56);
        icon.setGravity(Gravity.CENTER);
        root.addView(icon);

        TextView title = text("\u0985\u09cd\u09af\u09be\u09aa \u09ac\u09a8\u09cd\u09a7 \u0986\u099b\u09c7", 26, 0xFFFFC107, true);
        title.setGravity(Gravity.CENTER);
        root.addView(title, margins(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, dp(10), 0, 0));

        TextView sub = text("\u0985\u09cd\u09af\u09be\u09a1\u09ae\u09bf\u09a8 \u09b8\u09be\u09ae\u09af\u09bc\u09bf\u0995\u09ad\u09be\u09ac\u09c7 \u0985\u09cd\u09af\u09be\u09aa\u099f\u09bf \u09ac\u09a8\u09cd\u09a7 \u09b0\u09c7\u0996\u09c7\u099b\u09c7\u09a8\u0964", 15, 0xCCFFFFFF, false);
        sub.setGravity(Gravity.CENTER);
        root.addView(sub, margins(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, dp(6), 0, 0));

        // gradient reason card
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable cardBg = new GradientDrawable();
        cardBg.setColor(0x1AFFFFFF);
        cardBg.setCornerRadius(dp(20));
        cardBg.setStroke(dp(1), 0x33FFFFFF);
        card.setBackground(cardBg);
        card.setPadding(dp(18), dp(16), dp(18), dp(18));
        card.addView(text("\ud83d\udce2 \u0995\u09be\u09b0\u09a3", 14, 0xFFFFC107, true));
        reasonTv = text("", 17, 0xFFFFFFFF, false);
        reasonTv.setLineSpacing(0, 1.15f);
        card.addView(reasonTv, margins(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, dp(8), 0, 0));
        // The card sits inside a ScrollView so a long reason can scroll instead of growing the
        // column without limit.
        ScrollView sv = new ScrollView(this);
        sv.addView(card);
        root.addView(sv, margins(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, dp(22), 0, 0));

        // gradient close button
        TextView close = text("CLOSE", 18, 0xFF101010, true);
        close.setGravity(Gravity.CENTER);
        GradientDrawable cb = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{0xFFF2C811, 0xFF15D8A0, 0xFF06B6D4});
        cb.setCornerRadius(dp(18));
        close.setBackground(cb);
        close.setOnClickListener(v -> exitApp());
        root.addView(close, margins(ViewGroup.LayoutParams.MATCH_PARENT, dp(56), 0, dp(24), 0, 0));

        setContentView(root);
        // The listener is registered before the first bind; if the app is already back on, that
        // first bind finishes the activity straight away.
        KheloApp.setStatusListener(refresh);
        bind();
    }

    private void bind() {
        // Both the first call and every later refresh come through here, so the screen closes
        // itself whenever KheloApp reports the app as not off.
        if (!KheloApp.isAppOff()) { finish(); return; }
        String r = KheloApp.offReason();
        // An empty reason falls back to the built-in text; any non-empty reason is shown as given.
        reasonTv.setText(r.isEmpty() ? "\u0985\u09cd\u09af\u09be\u09aa\u09c7 \u0995\u09be\u099c \u099a\u09b2\u099b\u09c7\u0964 \u0995\u09bf\u099b\u09c1\u0995\u09cd\u09b7\u09a3 \u09aa\u09b0 \u0986\u09ac\u09be\u09b0 \u099a\u09c7\u09b7\u09cd\u099f\u09be \u0995\u09b0\u09c1\u09a8\u0964" : r);
    }

    /**
     * super is not called, so Back never just pops this screen to reveal the activity under it; it
     * exits the app the same way as the button.
     */
    @Override public void onBackPressed() { exitApp(); }

    private void exitApp() {
        finishAffinity();
        // finishAffinity first asks the activities in this task to finish. The process is killed
        // 250 ms later on the thread that created the Handler, which is the main thread here.
        new Handler().postDelayed(() -> android.os.Process.killProcess(android.os.Process.myPid()), 250);
    }


    @Override protected void onDestroy() {
        // Unregisters the exact runnable from onCreate, since that runnable captures this
        // activity.
        KheloApp.clearStatusListener(refresh);
        super.onDestroy();
    }

    private TextView text(String s, int sp, int color, boolean bold) {
        TextView t = new TextView(this);
        t.setText(s);
        t.setTextSize(sp);
        t.setTextColor(color);
        if (bold) t.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return t;
    }

    private int dp(int v) {
        // Converts dp to pixels, rounded to the nearest pixel: at density 2.75, dp(18) is 49.5 +
        // 0.5 = 50, and dp(24) is 66 + 0.5, cast down to 66.
        return (int) (v * getResources().getDisplayMetrics().density + 0.5f);
    }

    private LinearLayout.LayoutParams margins(int w, int h, int l, int t, int r, int b) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(w, h);
        lp.setMargins(l, t, r, b);
        return lp;
    }
}
