/*
 * Plays at most one track for the currently resumed activity, using per-screen settings pushed
 * live from Firestore. init must run first, because it stores the application context and keeps
 * configByScreen and master in sync. onResume and onPause pass ownership between activities. play
 * resolves the owner's settings and either reuses, replaces or releases the shared player.
 */
package com.sybevan.raki.app;

import android.app.Activity;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;

import com.google.firebase.firestore.FirebaseFirestore;

import java.util.HashMap;
import java.util.Map;

/**
 * Admin-controlled, GLOBAL per-screen background music.
 *
 * The admin picks a sound for each app screen (by URL) in app_settings/sounds
 * with an enabled flag + loop + volume. The app will ONLY play a sound for a
 * screen the admin has explicitly enabled and given a valid http(s) URL — so
 * sounds are never played unless configured.
 *
 * ONE shared MediaPlayer is reused for the whole app: when a screen resumes we
 * stop the old track and start the new one, so two activities never overlap.
 *
 * Controlled app-wide by a single master switch (app_settings/sounds.enabled).
 * A per-user sound on/off is stored in prefs.
 */
final class SoundManager {
    private SoundManager() {}

    // Activity class → admin screen key.
    private static final Map<String, String> KEYS = new HashMap<>();
    static {
        // Lookup is by simple class name, so an activity that is renamed or not listed maps to no
        // key, and play then just stops any sound.
        Object[][] k = {
                {"MainActivity", "splash"}, {"LoginActivity", "login"}, {"RegisterActivity", "register"},
                {"ForgotPasswordActivity", "forgot"}, {"VerifyEmailActivity", "verify"}, {"HomeActivity", "home"},
                {"WalletActivity", "wallet"}, {"DepositActivity", "deposit"}, {"WithdrawActivity", "withdraw"},
                {"BonusActivity", "bonus"}, {"TikTokActivity", "tiktok"}, {"ReferActivity", "refer"},
                {"LeaderboardActivity", "leaderboard"}, {"SupportChatActivity", "support"},
                {"MyProfileActivity", "profile"}, {"NotificationsActivity", "notifications"},
                {"RulesActivity", "rules"}, {"HistoryActivity", "history"}, {"DeveloperActivity", "developer"},
                {"CategoryMatchesActivity", "category"}, {"LiveMatchesActivity", "live"},
                {"MatchDetailsActivity", "details"}, {"JoinMatchActivity", "join"},
                {"MatchResultViewActivity", "result"}, {"PlayersActivity", "players"},
                {"AppClosedActivity", "closed"}
        };
        for (Object[] p : k) KEYS.put((String) p[0], (String) p[1]);
    }

    private static Context appCtx;
    private static boolean master = true;
    private static final Map<String, Map<?, ?>> configByScreen = new HashMap<>();

    // The single shared player + the owner that wants it + the track it's playing.
    private static MediaPlayer player;
    private static Activity owner;
    private static String playingUrl = "";

    static void init(Context c) {
        appCtx = c.getApplicationContext();
        try {
            FirebaseFirestore.getInstance().collection("app_settings").document("sounds")
                    .addSnapshotListener((s, e) -> {
                        if (e != null || s == null) return;
                        // Sound stays on when the document is missing or when enabled is anything
                        // other than an explicit false, including absent or null.
                        master = !s.exists() || !Boolean.FALSE.equals(s.getBoolean("enabled"));
                        // The config is rebuilt from scratch on each snapshot, and screen entries
                        // whose value is not a map are skipped.
                        configByScreen.clear();
                        Object screens = s.get("screens");
                        if (screens instanceof Map) {
                            for (Map.Entry<?, ?> en : ((Map<?, ?>) screens).entrySet()) {
                                if (en.getValue() instanceof Map) configByScreen.put(String.valueOf(en.getKey()), (Map<?, ?>) en.getValue());
                            }
                        }
                        // stop runs first because play returns early for an unchanged URL, which
                        // would otherwise ignore a new volume or loop setting.
                        if (owner != null) { stop(); play(owner); } // apply new admin config to the current screen
                    });
        } catch (Exception ignore) {}
    }

    // ── per-user sound switch ──
    static boolean userOn() {
        // The switch defaults to on, including before init has stored a context.
        return appCtx == null || appCtx.getSharedPreferences("khelo_prefs", Context.MODE_PRIVATE).getBoolean("sound_on", true);
    }

    static boolean toggleUser() {
        boolean v = !userOn();
        if (appCtx != null) appCtx.getSharedPreferences("khelo_prefs", Context.MODE_PRIVATE).edit().putBoolean("sound_on", v).apply();
        // The new choice applies at once: off releases the player and on restarts sound for the
        // current owner. The method returns the new state.
        if (!v) stop(); else if (owner != null) play(owner);
        return v;
    }

    // ── screen lifecycle ──
    static void onResume(Activity a) {
        owner = a;
        play(a);
    }

    static void onPause(Activity a) {
        // Only stop if THIS activity still owns the player (guards against a
        // stray pause from an activity that already handed off).
        if (owner == a) {
            owner = null;
            stop();
        }
    }

    private static void play(Activity a) {
        try {
            String key = KEYS.get(a.getClass().getSimpleName());
            Map<?, ?> cfg = key == null ? null : configByScreen.get(key);
            // A screen plays only when the master switch, the user switch and its own enabled
            // field are all on, and that field must be exactly true.
            boolean shouldPlay = master && userOn() && cfg != null && Boolean.TRUE.equals(cfg.get("enabled"));
            String url = cfg == null || cfg.get("url") == null ? "" : String.valueOf(cfg.get("url")).trim();
            // A URL that is empty or does not begin with "http" stops playback instead.
            if (!shouldPlay || !url.startsWith("http")) { stop(); return; }
            // A repeated onResume for the same screen keeps the running track instead of
            // restarting it.
            if (player != null && url.equals(playingUrl)) return; // already playing this track
            stop();
            MediaPlayer mp = new MediaPlayer();
            // The player is stored before setup so that stop can release it if setDataSource or a
            // later step throws.
            player = mp;
            playingUrl = url;
            mp.setAudioAttributes(new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .setUsage(AudioAttributes.USAGE_MEDIA).build());
            mp.setDataSource(url);
            // Looping is the default, and only an explicit false turns it off.
            mp.setLooping(!Boolean.FALSE.equals(cfg.get("loop")));
            float vol = 0.8f;
            // The volume is a 0 to 100 integer scaled to 0 to 1, so 40 gives 0.4, 150 clamps to
            // 1.0 and -5 clamps to 0. A missing or non-numeric value leaves 0.8.
            if (cfg.get("volume") instanceof Number) vol = Math.max(0, Math.min(100, ((Number) cfg.get("volume")).intValue())) / 100f;
            mp.setVolume(vol, vol);
            // The identity check ignores a prepare callback from a player that stop has already
            // dropped.
            mp.setOnPreparedListener(p -> { if (player == p) p.start(); });
            // Returning true marks the error as handled, so MediaPlayer does not go on to call a
            // completion listener.
            mp.setOnErrorListener((p, what, extra) -> { if (player == p) stop(); return true; });
            mp.prepareAsync();
        } catch (Exception e) {
            stop();
        }
    }

    /**
     * The shared fields are cleared before the old player is touched, so its pending callbacks
     * fail their identity checks. release still runs if stop throws.
     */
    private static void stop() {
        MediaPlayer mp = player;
        player = null;
        playingUrl = "";
        if (mp != null) {
            try { mp.stop(); } catch (Exception ignore) {}
            try { mp.release(); } catch (Exception ignore) {}
        }
    }
}
