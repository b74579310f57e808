package com.sybevan.raki.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.widget.TextView;

import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentSnapshot;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Date;

public class HomeTest extends AppTest {

    private void match(String id, Object... more) {
        java.util.Map<String, Object> m = map("title", "Solo Clash", "entryFee", 20, "winPrize", 100, "perKill", 5,
                "startTime", new Timestamp(new Date(System.currentTimeMillis() + 3_600_000)),
                "revealAt", new Timestamp(new Date(System.currentTimeMillis() + 3_000_000)));
        m.putAll(map(more));
        db.collection("matches").document(id).set(m);
    }

    private double deposit(String uid) { return db.collection("users").document(uid).get().getResult().getDouble("depositBalance"); }

    @Test public void joiningTakesTheFeeOnceAndSetsReminders() {
        String uid = user("j@b.co", 30);
        match("m1");
        HomeActivity a = open(HomeActivity.class);
        assertNotNull(find(a, "Solo Clash"));
        click(a, "Join");
        assertEquals(10.0, deposit(uid), 1e-9);
        assertEquals("Rafi", db.collection("matches").document("m1").collection("players").document(uid).get().getResult().getString("name"));
        assertEquals(2, shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().size());
        click(a, "Joined ✓");
        HomeActivity again = open(HomeActivity.class);
        
        assertNotNull(find(again, "Joined ✓"));
        assertEquals(10.0, deposit(uid), 1e-9);
    }

    @Test public void joiningRefusesAShortBalance() {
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
        db.collection("matches").document("m2").collection("players").document("x").set(map("name", "Tanim", "createdAt", Timestamp.now()));
        match("m2", "results", Arrays.asList(map("name", "Tanim", "position", 1, "kills", 4, "prize", 120),
                map("name", "Bappy", "position", 2, "kills", 1, "prize", 5)));
        HomeActivity a = open(HomeActivity.class);
        click(a, "View Result");
        Intent i = next(a);
        assertEquals("m2", i.getStringExtra("matchId"));
        MatchResultViewActivity r = open(MatchResultViewActivity.class, i);
        click(r, "Share Result");
        String text = next(r).<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("Solo Clash") && text.contains("#1 Tanim") && text.contains("#2 Bappy"));
        click(r, "View Players");
        PlayersActivity p = open(PlayersActivity.class, next(r));
        assertNotNull(find(p, "1.  Tanim"));
    }

    @Test public void profileTabShowsUserAndThemeSwitchesToDark() {
        user("t@b.co", 0);
        HomeActivity a = open(HomeActivity.class);
        click(a, "My Profile");
        assertNotNull(find(a, "Rafi"));
        int light = Pal.bg(0xFFF4F0FA);
        click(a, "Theme");
        clickInDialog("Dark");
        idle();
        assertEquals(2, Pal.mode());
        assertNotEquals(light, Pal.bg(0xFFF4F0FA));
        assertTrue(Pal.fg(0xFF1A1A2E) != 0xFF1A1A2E);
        assertEquals(2, app.getSharedPreferences("khelo_prefs", 0).getInt("theme", 0));
    }

    @Test public void languageSwitchTurnsTextsAndBack() {
        LoginActivity a = open(LoginActivity.class);
        Sheets.language(a);
        clickInDialog("বাংলা");
        idle();
        assertTrue(Lang.isBn());
        assertNull(find(top, "Welcome Back"));
        Sheets.language(top);
        clickInDialog("English");
        idle();
        assertNotNull(find(top, "Welcome Back"));
    }
}
