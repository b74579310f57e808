/*
 * Base for the screen tests. It runs under Robolectric, sets English before each test, and records
 * every created activity and the one resumed last through lifecycle callbacks. Tests seed
 * Firestore, open screens, find views by visible text or hint and click them, then drain the main
 * looper so listeners and callbacks run before the assertions. Every recorded activity is finished
 * after each test.
 */
package com.sybevan.raki.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/** Runs the real KheloApp; helpers find views by their text as a user would. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    Application app;
    FirebaseFirestore db;
    /**
     * The activity resumed last, used when a screen has been replaced and the test's own reference
     * no longer shows the current texts.
     */
    Activity top;
    final java.util.List<Activity> created = new java.util.ArrayList<>();

    /**
     * English is set first so text searches match the English labels.
     */
    @Before public void boot() {
        app = RuntimeEnvironment.getApplication();
        Lang.set(app, "en");
        db = FirebaseFirestore.getInstance();
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityResumed(Activity a) { top = a; }
            public void onActivityCreated(Activity a, Bundle b) { created.add(a); }
            public void onActivityStarted(Activity a) {}
            public void onActivityPaused(Activity a) {}
            public void onActivityStopped(Activity a) {}
            public void onActivitySaveInstanceState(Activity a, Bundle b) {}
            public void onActivityDestroyed(Activity a) {}
        });
    }

    /** Static helpers (Lang, SoundManager) must not reach this test's screens from the next one. */
    @After public void finishAll() { for (Activity a : created) a.finish(); }

    /**
     * Runs every task already due on the main looper without moving the clock.
     */
    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }
    /**
     * Moves the main looper's clock forward by the given seconds, running whatever comes due.
     */
    static void wait(int seconds) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds)); }

    /**
     * Takes keys and values in turn, so map("a", 1, "b", 2) gives {a=1, b=2}; an odd count throws
     * on the missing value, and a key that is not a String throws on the cast.
     */
    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    /** A signed-in user with a profile holding this deposit balance. */
    String user(String email, double deposit) {
        // getCurrentUser is read on the next line without waiting for the creation task.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "secret1");
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // Every test user gets the same name, mobile, zero winnings and a fixed referral code;
        // only the deposit varies.
        db.collection("users").document(uid).set(map("name", "Rafi", "mobile", "01711111111",
                "depositBalance", deposit, "winningBalance", 0, "referralCode", "KHTEST22"));
        return uid;
    }

    <T extends Activity> T open(Class<T> c, Intent i) {
        // setup takes the activity through create, start and resume; idle then lets its listeners
        // deliver.
        T a = Robolectric.buildActivity(c, i).setup().get();
        idle();
        return a;
    }

    <T extends Activity> T open(Class<T> c) { return open(c, new Intent(app, c)); }

    /**
     * Searches depth first with children in order and returns the first visible TextView whose
     * text contains the string, or an EditText whose hint does; the visibility of parents is not
     * checked.
     */
    static View find(View v, String text) {
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE) {
            TextView t = (TextView) v;
            if (t.getText().toString().contains(text) || (v instanceof EditText && t.getHint() != null && t.getHint().toString().contains(text))) return v;
        }
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), text);
            if (f != null) return f;
        }
        return null;
    }

    static View find(Activity a, String text) { return find(a.getWindow().getDecorView(), text); }

    /** Clicks the view, or the nearest parent that takes clicks, as a finger on it would. */
    static void click(View v) {
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
        // If no view up the tree has a click listener, the loop stops at the root and clicks that.
        v.performClick();
        idle();
    }
    static void click(Activity a, String text) { click(find(a, text)); }
    /**
     * Searches only the dialog shown most recently.
     */
    static void clickInDialog(String text) { click(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text)); }
    /**
     * Throws ClassCastException if the first match for the hint is not an EditText.
     */
    static void type(Activity a, String hint, String text) { ((EditText) find(a, hint)).setText(text); }

    /**
     * Takes the next recorded activity start of that screen out of the queue.
     */
    static Intent next(Activity a) { return shadowOf(a).getNextStartedActivity(); }
}
