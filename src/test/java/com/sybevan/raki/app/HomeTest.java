/*
 * Screen tests for the home flows and the screens reached from it: joining a match and its fee,
 * reminders and notifications, results with sharing and the player list, the profile tab and
 * theme, the language switch, the ban and update popups, the leaderboard, screen sounds and the
 * rules text. Each test seeds Firestore through the AppTest helpers, opens a screen, acts by
 * clicking labels, and asserts on stored documents, toasts, dialogs, alarms or started intents.
 * match gives every match the same defaults, which a test can extend or override.
 */
package com.sybevan.raki.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.provider.Settings;
import android.content.Intent;
import android.widget.TextView;

import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentSnapshot;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class HomeTest extends AppTest {

    /**
     * Defaults are an entry fee of 20, a prize of 100 and 5 per kill, a start one hour from now
     * and a reveal 3,000,000 ms, or 50 minutes, from now; pairs in more replace or add fields.
     */
    private void match(String id, Object... more) {
        java.util.Map<String, Object> m = map("title", "Solo Clash", "entryFee", 20, "winPrize", 100, "perKill", 5,
                "startTime", new Timestamp(new Date(System.currentTimeMillis() + 3_600_000)),
                "revealAt", new Timestamp(new Date(System.currentTimeMillis() + 3_000_000)));
        m.putAll(map(more));
        db.collection("matches").document(id).set(m);
    }

    /**
     * Reads the task result at once, relying on the write and the read having completed by then.
     */
    private double deposit(String uid) { return db.collection("users").document(uid).get().getResult().getDouble("depositBalance"); }

    @Test public void joiningTakesTheFeeOnceAndSetsReminders() {
        // A deposit of 30 against the fee of 20 leaves 10 after joining.
        String uid = user("j@b.co", 30);
        match("m1");
        HomeActivity a = open(HomeActivity.class);
        assertNotNull(find(a, "Solo Clash"));
        click(a, "Join");
        assertEquals(10.0, deposit(uid), 1e-9);
        assertEquals("Rafi", db.collection("matches").document("m1").collection("players").document(uid).get().getResult().getString("name"));
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // Joining schedules two alarms.
        assertEquals(2, alarms.getScheduledAlarms().size());
        ShadowNotificationManager notes = shadowOf(app.getSystemService(NotificationManager.class));
        // The first alarm fires before notification permission is granted, so no notification is
        // posted.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        idle();
        assertEquals(0, notes.size());
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        // With permission granted, the second alarm posts a notification naming the match.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        idle();
        assertTrue(notes.getAllNotifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("Solo Clash"));
        // Tapping the joined button and reopening the home screen must not charge again, so the
        // balance stays at 10.
        click(a, "Joined ✓");
        HomeActivity again = open(HomeActivity.class);
        
        assertNotNull(find(again, "Joined ✓"));
        assertEquals(10.0, deposit(uid), 1e-9);
    }

    @Test public void joiningRefusesAShortBalance() {
        // A deposit of 5 is below the fee of 20, so joining is refused with a toast, the balance
        // stays 5 and no player document is written.
        String uid = user("p@b.co", 5);
        match("m1");
        HomeActivity a = open(HomeActivity.class);
        click(a, "Join");
        assertEquals("Not enough balance — add money to your wallet first", ShadowToast.getTextOfLatestToast());
        assertEquals(5.0, deposit(uid), 1e-9);
        assertFalse(db.collection("matches").document("m1").collection("players").document(uid).get().getResult().exists());
    }

    @Test public void finishedMatchShowsResultPlayersAndShare() {
        user("r@b.co", 0);
        // The player document carries createdAt because the players list orders by that field and
        // would leave it out otherwise.
        db.collection("matches").document("m2").collection("players").document("x").set(map("name", "Tanim", "createdAt", Timestamp.now()));
        // A match with results offers View Result, which starts the result screen with the match
        // id.
        match("m2", "results", Arrays.asList(map("name", "Tanim", "position", 1, "kills", 4, "prize", 120),
                map("name", "Bappy", "position", 2, "kills", 1, "prize", 5)));
        HomeActivity a = open(HomeActivity.class);
        click(a, "View Result");
        Intent i = next(a);
        assertEquals("m2", i.getStringExtra("matchId"));
        MatchResultViewActivity r = open(MatchResultViewActivity.class, i);
        click(r, "Share Result");
        // The share goes through a chooser, so the text sits in the intent held under the
        // chooser's EXTRA_INTENT; positions 1 and 2 appear as "#1 " and "#2 " before the names.
        String text = next(r).<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("Solo Clash") && text.contains("#1 Tanim") && text.contains("#2 Bappy"));
        click(r, "View Players");
        PlayersActivity p = open(PlayersActivity.class, next(r));
        // The players list numbers rows from 1, with two spaces after the dot.
        assertNotNull(find(p, "1.  Tanim"));
    }

    @Test public void profileTabShowsUserAndThemeSwitchesToDark() {
        user("t@b.co", 0);
        HomeActivity a = open(HomeActivity.class);
        click(a, "My Profile");
        assertNotNull(find(a, "Rafi"));
        // In the light theme the colour comes back unchanged.
        int light = Pal.bg(0xFFF4F0FA);
        click(a, "Theme");
        clickInDialog("Dark");
        idle();
        assertEquals(2, Pal.mode());
        // In the dark theme 0xFFF4F0FA has lightness about 0.95, above 0.6, so bg turns it into
        // the grey (20, 20, 26).
        assertNotEquals(light, Pal.bg(0xFFF4F0FA));
        // 0xFF1A1A2E has lightness about 0.11, below 0.45, so fg lightens it to (228, 228, 234).
        assertTrue(Pal.fg(0xFF1A1A2E) != 0xFF1A1A2E);
        // The choice is stored under "theme" in the preferences Pal.init reads, so it holds after
        // a restart.
        assertEquals(2, app.getSharedPreferences("khelo_prefs", 0).getInt("theme", 0));
    }

    @Test public void languageSwitchTurnsTextsAndBack() {
        LoginActivity a = open(LoginActivity.class);
        // Opens the language sheet directly on the login screen.
        Sheets.language(a);
        clickInDialog("বাংলা");
        idle();
        assertTrue(Lang.isBn());
        // The search uses top, the activity resumed last, rather than a; the English title must no
        // longer appear.
        assertNull(find(top, "Welcome Back"));
        Sheets.language(top);
        clickInDialog("English");
        idle();
        assertNotNull(find(top, "Welcome Back"));
    }

    @Test public void unbannedUserIsRegisteredAndBannedOneSignedOut() {
        String uid = user("ban@b.co", 0);
        // A fixed Android ID lets the test check the device id stored on the profile.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "dev42");
        open(HomeActivity.class);
        DocumentSnapshot d = db.collection("users").document(uid).get().getResult();
        // Opening home records the device id, a messaging token and a last-login time on the
        // profile.
        assertEquals("dev42", d.getString("deviceId"));
        assertNotNull(d.getString("fcmToken"));
        assertNotNull(d.getTimestamp("lastLoginAt"));
        // Once the flag is set, a freshly built home screen shows the ban popup.
        db.collection("users").document(uid).update("banned", true);
        ActivityController<HomeActivity> turned = Robolectric.buildActivity(HomeActivity.class).setup();
        idle();
        Dialog first = ShadowDialog.getLatestDialog();
        // Turned before Okay: the new screen shows the popup again.
        turned.recreate();
        idle();
        HomeActivity a = turned.get();
        // A different dialog instance shows that the recreated screen built the popup again; its
        // greeting carries the profile name in capitals.
        assertNotSame(first, ShadowDialog.getLatestDialog());
        assertNotNull(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Dear, RAFI!!!"));
        // Okay signs the user out and starts the login screen.
        clickInDialog("Okay");
        assertNull(com.google.firebase.auth.FirebaseAuth.getInstance().getCurrentUser());
        assertEquals(LoginActivity.class.getName(), next(a).getComponent().getClassName());
    }

    @Test public void updatePopupForNewerVersionStaysAwayAfterLater() {
        user("up@b.co", 0);
        // Version code 5 with the switch on makes the popup appear, so it counts as newer than the
        // running build.
        db.collection("app_settings").document("update").set(map("enabled", true, "newVersionCode", 5, "newVersionName", "1.5"));
        open(HomeActivity.class);
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull(find(d.getWindow().getDecorView(), "New update available"));
        // Later closes the dialog.
        clickInDialog("Later");
        assertFalse(d.isShowing());
        // Changing only the notes keeps the same version code, so no new dialog appears after
        // Later.
        db.collection("app_settings").document("update").update("whatsNew", "Faster rooms");
        idle();
        assertSame(d, ShadowDialog.getLatestDialog());
        // A higher version code brings a new dialog that is showing.
        db.collection("app_settings").document("update").update("newVersionCode", 6);
        idle();
        assertTrue(ShadowDialog.getLatestDialog() != d && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test public void leaderboardRanksByWinningsWithOwnRank() {
        // Winnings of 300, 120, 50 and 0 give ranks 1, 2 and 3, and the user with 0 is not listed.
        String uid = user("lb@b.co", 0);
        db.collection("users").document(uid).update("winningBalance", 50);
        db.collection("users").document("u1").set(map("name", "Tanim", "winningBalance", 300));
        db.collection("users").document("u2").set(map("name", "Bappy", "winningBalance", 120));
        db.collection("users").document("u3").set(map("name", "Nobody", "winningBalance", 0));
        LeaderboardActivity a = open(LeaderboardActivity.class);
        android.view.ViewGroup first = (android.view.ViewGroup) find(a, "Tanim").getParent();
        android.view.ViewGroup podium = (android.view.ViewGroup) first.getParent();
        // The podium puts first place in the middle at index 1, second on the left at 0 and third
        // on the right at 2.
        assertEquals(1, podium.indexOfChild(first));
        assertEquals(0, podium.indexOfChild((android.view.View) find(a, "Bappy").getParent()));
        assertEquals(2, podium.indexOfChild((android.view.View) find(a, "Rafi").getParent()));
        assertNull(find(a, "Nobody"));
        // The signed-in user, third with 50, sees their own rank.
        assertNotNull(find(a, "#3"));
    }

    @Test public void screenSoundPlaysOnlyWhenAdminAndUserAllowIt() {
        String url = "https://sounds.example/rules.mp3";
        // Registers a 60-second media file for the address so the shadow player can prepare it,
        // and the listener collects every player created.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60_000, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((p, shadow) -> players.add(shadow));
        // Sound is switched on both globally and for the rules screen, and only then does a player
        // start.
        db.collection("app_settings").document("sounds").set(map("enabled", true, "screens", map("rules", map("enabled", true, "url", url))));
        open(RulesActivity.class);
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        // toggleUser returns the new user setting; false turns the sound off and ends the player.
        assertFalse(SoundManager.toggleUser());
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
        // Turning it back on creates a second player, which starts.
        assertTrue(SoundManager.toggleUser());
        idle();
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(1).getState());
        // Turning off the global switch ends the playing one, and no third player is created.
        db.collection("app_settings").document("sounds").update("enabled", false);
        idle();
        assertEquals(ShadowMediaPlayer.State.END, players.get(1).getState());
        assertEquals(2, players.size());
    }

    @Test public void rulesShowTheAdminTextOverTheStandingOnes() {
        RulesActivity a = open(RulesActivity.class);
        assertNotNull(find(a, "Join with your own in-game name."));
        // The admin text replaces the standing rules while the screen is open.
        db.collection("app_settings").document("rules").set(map("text", "1. No emulators."));
        idle();
        assertNotNull(find(a, "1. No emulators."));
    }
}
