/*
 * Keeps the splash screen texts and colors, which load reads synchronously from prefs and refresh
 * updates from Firestore. refresh starts from the cached values and overrides only the fields the
 * document supplies in usable form. It then writes the full result back and passes it to the
 * listener, so a later load sees the admin's values without a network read.
 */
package com.sybevan.raki.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

import com.google.firebase.firestore.FirebaseFirestore;

/**
 * Admin-controllable splash configuration. Cached in SharedPreferences and
 * refreshed from app_settings/splash.
 *
 * Anything missing from Firestore keeps the cached or built-in value.
 */
public final class SplashConfig {
    private static final String PREF = "khelo_splash";

    /**
     * The field defaults are also the fallbacks load uses when a pref key is absent.
     */
    public String logoUrl = "";
    public String appName = "KHELO ESPORT";
    public int bgColor = 0xFF0F2F6B;       // radial centre (dark blue)
    public int bgEdgeColor = 0xFF030814;   // radial edge (near-black blue)
    public int dotColor = 0xFF4C8DFF;      // floating particle
    public int barColor = 0xFF3D8BFF;      // loading bar head
    public int textColor = 0xFFDCE8FF;     // loader text / icon tint

    /**
     * The listener is called once per successful refresh with the merged config, and not at all
     * when the read fails or the document is missing.
     */
    public interface Listener { void onConfig(SplashConfig c); }

    public static SplashConfig load(Context c) {
        SharedPreferences p = c.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        SplashConfig s = new SplashConfig();
        s.logoUrl = p.getString("logoUrl", "");
        s.appName = p.getString("appName", s.appName);
        s.bgColor = p.getInt("bgColor", s.bgColor);
        s.bgEdgeColor = p.getInt("bgEdgeColor", s.bgEdgeColor);
        s.dotColor = p.getInt("dotColor", s.dotColor);
        s.barColor = p.getInt("barColor", s.barColor);
        s.textColor = p.getInt("textColor", s.textColor);
        return s;
    }

    /** Fetch the splash doc, persist it, and notify the listener. */
    public static void refresh(Context c, Listener l) {
        try {
            FirebaseFirestore.getInstance().collection("app_settings").document("splash").get()
                    .addOnSuccessListener(doc -> {
                        // A missing document leaves the prefs untouched and skips the listener.
                        if (doc == null || !doc.exists()) return;
                        SplashConfig s = load(c);
                        String logo = doc.getString("logoUrl");
                        // logoUrl is accepted even when it is blank after trimming, so the admin
                        // can clear the logo. A blank appName is ignored and the previous name is
                        // kept.
                        if (logo != null) s.logoUrl = logo.trim();
                        String name = doc.getString("appName");
                        if (name != null && !name.trim().isEmpty()) s.appName = name.trim();
                        // Each color keeps its cached value when the field is missing or cannot be
                        // parsed.
                        s.bgColor = color(doc.getString("bgColor"), s.bgColor);
                        s.bgEdgeColor = color(doc.getString("bgEdgeColor"), s.bgEdgeColor);
                        s.dotColor = color(doc.getString("dotColor"), s.dotColor);
                        s.barColor = color(doc.getString("barColor"), s.barColor);
                        s.textColor = color(doc.getString("textColor"), s.textColor);
                        // Every field is written, unchanged ones included, and apply commits the
                        // prefs asynchronously.
                        c.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
                                .putString("logoUrl", s.logoUrl)
                                .putString("appName", s.appName)
                                .putInt("bgColor", s.bgColor)
                                .putInt("bgEdgeColor", s.bgEdgeColor)
                                .putInt("dotColor", s.dotColor)
                                .putInt("barColor", s.barColor)
                                .putInt("textColor", s.textColor)
                                .apply();
                        if (l != null) l.onConfig(s);
                    });
        } catch (Exception ignored) {}
    }

    /** Parse a hex color string ("#0B1220" / "0B1220" / "#FF0B1220"); fallback on bad input. */
    public static int color(String hex, int fallback) {
        if (hex == null) return fallback;
        hex = hex.trim();
        if (hex.isEmpty()) return fallback;
        // The added '#' makes "0B1220" and "#0B1220" parse the same way, and Color.parseColor
        // accepts both #RRGGBB and #AARRGGBB.
        if (!hex.startsWith("#")) hex = "#" + hex;
        try {
            // OR-ing in 0xFF000000 overrides any alpha byte, so "#800B1220" becomes 0xFF0B1220.
            // Malformed input such as "#12345" falls back instead.
            int c = Color.parseColor(hex);
            // Always force opaque.
            return c | 0xFF000000;
        } catch (Exception e) {
            return fallback;
        }
    }
}
