/*
 * Translates on-screen strings between English and Bangla at runtime and applies them to every
 * activity's view tree. init loads the saved language and builds both direction maps from
 * LangData. It then hooks each resumed activity with a global-layout listener that re-walks its
 * decor view, so text set later is translated on the next layout pass. t looks a string up
 * exactly, then trimmed, then by replacing phrases longest-first, and caches the result. set
 * stores a new language, drops the cache and recreates every live activity. Until init has run, t
 * returns its input unchanged.
 */
package com.sybevan.raki.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * On-the-fly language engine.
 *
 * A single phrase/word dictionary (LangData) drives every screen: each
 * Activity's view tree is walked, and every translatable text / hint /
 * contentDescription string is swapped to the active language at runtime.
 * Keys are kept sorted longest-first so the longest matching phrase wins;
 * translations are cached per string.
 *
 * Opt a view out by tagging it "notr".
 */
public final class Lang {

    public static final String EN = "en";
    public static final String BN = "bn";
    /**
     * Tag value that makes walk skip a view and its whole subtree.
     */
    public static final String NOTR = "notr";
    /**
     * Used when no language has been saved yet.
     */
    private static final String DEFAULT = BN;

    private static Map<String, String> toBn;   // English -> Bangla
    private static Map<String, String> toEn;   // Bangla  -> English
    /**
     * Only keys of five or more non-blank characters are listed here, so shorter entries can only
     * match a string exactly.
     */
    private static String[] bnKeys;            // sorted longest-first
    private static String[] enKeys;

    /**
     * Maps a source string to its result in the current direction; it is cleared whenever the
     * language changes.
     */
    private static final Map<String, String> cache = new HashMap<>();
    /**
     * Weak references to created activities, used only by recreateAll.
     */
    private static final List<WeakReference<Activity>> live = new ArrayList<>();
    /**
     * Records which activities already carry a layout listener, so hook attaches one at most once
     * per activity.
     */
    private static final WeakHashMap<Activity, android.view.ViewTreeObserver.OnGlobalLayoutListener> hooked = new WeakHashMap<>();

    private static String code = DEFAULT;

    private Lang() {}

    // ---- bootstrap ----
    public static void init(Application app) {
        SharedPreferences p = app.getSharedPreferences("khelo_prefs", Context.MODE_PRIVATE);
        // The saved value is not checked here; any value other than "bn" makes isBn false, so the
        // English map is used.
        code = p.getString("lang", DEFAULT);
        build();
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity a, Bundle b) { live.add(new WeakReference<>(a)); }
            public void onActivityResumed(Activity a) { hook(a); }
            public void onActivityDestroyed(Activity a) {
                // Drops both the destroyed activity and any references whose activity has already
                // been collected.
                hooked.remove(a);
                Iterator<WeakReference<Activity>> it = live.iterator();
                while (it.hasNext()) { Activity x = it.next().get(); if (x == null || x == a) it.remove(); }
            }
            public void onActivityStarted(Activity a) {}
            public void onActivityPaused(Activity a) {}
            public void onActivityStopped(Activity a) {}
            public void onActivitySaveInstanceState(Activity a, Bundle b) {}
        });
    }

    // ---- public API ----
    public static String code() { return code; }
    public static boolean isBn() { return BN.equals(code); }

    public static void set(Context ctx, String c) {
        // Any value other than "en" becomes Bangla, e.g. "fr" is stored as "bn".
        code = (EN.equals(c)) ? EN : BN;
        ctx.getApplicationContext().getSharedPreferences("khelo_prefs", Context.MODE_PRIVATE)
           .edit().putString("lang", code).apply();
        // Cached entries hold the old direction, so they must go before activities are rebuilt.
        cache.clear();
        recreateAll();
    }

    static void recreateAll() {
        // Loops over a copy so that removals made by onActivityDestroyed cannot disturb the
        // iteration.
        for (WeakReference<Activity> r : new ArrayList<>(live)) {
            Activity a = r.get();
            if (a != null && !a.isFinishing() && !a.isDestroyed()) a.recreate();
        }
    }

    // ---- dictionary ----
    private static void build() {
        toBn = new HashMap<>();
        toEn = new HashMap<>();
        // Each PAIRS row feeds both maps; rows with fewer than two cells or an empty side are
        // skipped.
        for (String[] r : LangData.PAIRS) {
            if (r.length < 2 || r[0].isEmpty() || r[1].isEmpty()) continue;
            toBn.put(r[0], r[1]);
            toEn.put(r[1], r[0]);
        }
        // The one-way tables are applied after PAIRS, so they override a pair's entry for the same
        // key.
        for (String[] r : LangData.TO_BN) if (r.length >= 2 && !r[0].isEmpty()) toBn.put(r[0], r[1]);
        for (String[] r : LangData.TO_EN) if (r.length >= 2 && !r[0].isEmpty()) toEn.put(r[0], r[1]);
        bnKeys = sortedKeys(toBn);
        enKeys = sortedKeys(toEn);
    }

    private static String[] sortedKeys(Map<String, String> m) {
        List<String> ks = new ArrayList<>();
        // For example, a four-letter word like "Home" can only be translated as a whole string,
        // while "Match list" can also be replaced inside longer text.
        for (String k : m.keySet()) if (k.trim().length() >= 5) ks.add(k);
        // Longest first, so a phrase is replaced before any shorter key it contains can split it;
        // keys of equal length keep the map's iteration order.
        Collections.sort(ks, new Comparator<String>() {
            public int compare(String a, String b) { return b.length() - a.length(); }
        });
        return ks.toArray(new String[0]);
    }

    /** Translate one string to the active language (cached). Returns s unchanged if untranslatable. */
    public static String t(String s) {
        // Null or empty strings, strings longer than 400 characters, and any call made before
        // build are returned untouched and not cached.
        if (s == null || s.isEmpty() || s.length() > 400 || toBn == null) return s;
        String got = cache.get(s);
        if (got != null) return got;
        Map<String, String> map = isBn() ? toBn : toEn;
        String[] keys = isBn() ? bnKeys : enKeys;

        // 1) exact
        String out = map.get(s);
        // 2) exact after trimming surrounding whitespace (keeps the padding)
        if (out == null) {
            String tr = s.trim();
            String hit = map.get(tr);
            // Surrounding whitespace is kept: "  Play " becomes the two leading spaces, the
            // translation of "Play", then the trailing space.
            if (hit != null) out = lead(s) + hit + tail(s);
        }
        // 3) word/phrase-aware partial replace
        if (out == null) {
            String base = s;
            // Each replacement works on the string left by the previous keys, so later, shorter
            // keys see text that has already been substituted.
            for (String k : keys) {
                // Each occurrence gets its own boundary test, so one inside a word is skipped
                // while the others are still replaced.
                for (int idx = base.indexOf(k); idx >= 0; ) {
                    if (isLatin(k) && !boundary(base, idx, k.length())) { idx = base.indexOf(k, idx + 1); continue; } // don't replace inside a word
                    base = base.substring(0, idx) + map.get(k) + base.substring(idx + k.length());
                    idx = base.indexOf(k, idx + map.get(k).length());
                }
            }
            // When nothing matched, base is still s, and that unchanged result is cached as well.
            out = base;
        }
        // The whole cache is dropped at once when it grows past 3000 entries.
        if (cache.size() > 3000) cache.clear();
        cache.put(s, out);
        return out;
    }

    private static String lead(String s) { int i = 0; while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; return s.substring(0, i); }
    private static String tail(String s) { int j = s.length(); while (j > 0 && Character.isWhitespace(s.charAt(j - 1))) j--; return s.substring(j); }
    /**
     * A key counts as Latin if its first or last character is ASCII; other keys are replaced
     * without a word-boundary check.
     */
    private static boolean isLatin(String k) { return k.charAt(0) < 0x80 || k.charAt(k.length() - 1) < 0x80; }
    private static boolean boundary(String s, int idx, int len) {
        char a = s.charAt(idx), b = s.charAt(idx + len - 1);
        // A side passes if the key's end character is not a letter or digit, the match touches the
        // string's edge, or the neighbouring character is not a letter or digit. For example,
        // "Match" inside "Matches" fails on the right because of the 'e'.
        boolean left = !Character.isLetterOrDigit(a) || idx == 0 || !Character.isLetterOrDigit(s.charAt(idx - 1));
        boolean right = !Character.isLetterOrDigit(b) || (idx + len) >= s.length() || !Character.isLetterOrDigit(s.charAt(idx + len));
        return left && right;
    }

    // ---- view walker (auto) ----
    private static void hook(Activity a) {
        // A second resume only re-walks the view tree, since the listener is already attached.
        if (hooked.containsKey(a)) { walk(a.getWindow().getDecorView()); return; }
        final android.view.View root = a.getWindow().getDecorView();
        android.view.ViewTreeObserver.OnGlobalLayoutListener l = () -> walk(root);
        hooked.put(a, l);
        root.getViewTreeObserver().addOnGlobalLayoutListener(l);
        walk(root);
    }

    /** Keep a custom/programmatically-attached view translated. */
    public static void watch(android.view.View v) {
        if (v == null) return;
        // Each call adds another listener, so watching the same view twice walks it twice per
        // layout.
        v.getViewTreeObserver().addOnGlobalLayoutListener(() -> walk(v));
        walk(v);
    }

    private static void walk(android.view.View v) {
        if (v == null || NOTR.equals(v.getTag())) return;
        if (v instanceof TextView) {
            TextView tv = (TextView) v;
            // Leave editable fields' text untouched; only translate hints.
            if (!(v instanceof android.widget.EditText)) {
                CharSequence txt = tv.getText();
                if (txt != null && txt.length() > 0) {
                    String cur = txt.toString();
                    String nxt = t(cur);
                    // Text is only set when it changed; otherwise every set would trigger a new
                    // layout, which would run this walk again without end.
                    if (!nxt.equals(cur)) tv.setText(nxt);
                }
            }
            CharSequence hint = tv.getHint();
            if (hint != null && hint.length() > 0) {
                String cur = hint.toString();
                String nxt = t(cur);
                if (!nxt.equals(cur)) tv.setHint(nxt);
            }
        }
        // Content descriptions are translated for every view, not only for TextViews.
        CharSequence cd = v.getContentDescription();
        if (cd != null && cd.length() > 0) {
            String cur = cd.toString();
            String nxt = t(cur);
            if (!nxt.equals(cur)) v.setContentDescription(nxt);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) walk(g.getChildAt(i));
        }
    }

    /** Opt-out helper: tags the view so the walker never translates it. */
    public static <T extends android.view.View> T keep(T v) { v.setTag(NOTR); return v; }
}
