/*
 * The app's theme. mode 0 follows the phone's night setting, 1 is Light and 2 is Dark; the choice
 * is kept in khelo_prefs. Screens pass their light-theme colours through bg and fg: in the light
 * theme they come back as given, in the dark theme light surfaces turn dark and dark text turns
 * light, while strong accent colours stay.
 */
package com.sybevan.raki.app;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;

public final class Pal {
    private static Context app;
    private static int mode = 0;
    private static boolean dark = false;

    private Pal() {}

    public static void init(Context c) {
        app = c.getApplicationContext();
        mode = app.getSharedPreferences("khelo_prefs", Context.MODE_PRIVATE).getInt("theme", 0);
        refresh();
    }

    /** Re-reads the phone's night setting, which System mode follows. */
    public static void refresh() {
        if (app == null) return;
        int night = app.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        dark = mode == 2 || (mode == 0 && night == Configuration.UI_MODE_NIGHT_YES);
    }

    public static int mode() { return mode; }

    public static void setMode(Activity a, int m) {
        mode = m;
        a.getSharedPreferences("khelo_prefs", Context.MODE_PRIVATE).edit().putInt("theme", m).apply();
        refresh();
        a.recreate();
    }

    private static float light(int c) {
        return (0.299f * Color.red(c) + 0.587f * Color.green(c) + 0.114f * Color.blue(c)) / 255f;
    }

    private static int grey(int c, int v) { return Color.argb(Color.alpha(c), v, v, v + 6 > 255 ? 255 : v + 6); }

    /** A background or surface colour for the current theme. */
    public static int bg(int c) {
        if (!dark) return c;
        float l = light(c);
        return l > 0.6f ? grey(c, (int) (18 + (1 - l) * 60)) : c;
    }

    /** A text colour for the current theme. */
    public static int fg(int c) {
        if (!dark) return c;
        float l = light(c);
        return l < 0.45f ? grey(c, (int) (235 - l * 60)) : c;
    }
}
