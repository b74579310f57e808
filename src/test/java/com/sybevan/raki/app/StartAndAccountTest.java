/*
 * Robolectric tests that drive the opening and account screens through helpers inherited from
 * AppTest. Each step is judged by the activity next(...) reports as started, or by documents left
 * in db. The splash must route by sign-in state, still route after being recreated mid-intro and
 * wait on a retry dialog while offline. Login, registration and e-mail verification are checked
 * for refused input, the screen they move on to and the fields they write.
 */
package com.sybevan.raki.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

public class StartAndAccountTest extends AppTest {

    @Test public void splashOpensLoginWhenSignedOutAndHomeWhenSignedIn() {
        MainActivity splash = open(MainActivity.class);
        wait(6);
        assertEquals(LoginActivity.class.getName(), next(splash).getComponent().getClassName());
        // Once user(...) has made an account, a fresh splash must choose home, so the route
        // depends on sign-in state alone.
        user("a@b.co", 0);
        MainActivity again = open(MainActivity.class);
        wait(6);
        assertEquals(HomeActivity.class.getName(), next(again).getComponent().getClassName());
        // Turned during the logo intro and the config fetch: the old screen neither sways nor loads the new logo.
        db.collection("app_settings").document("splash").set(map("logoUrl", "https://cdn.example.com/logo.png"));
        // Only create() runs before recreate(), so the activity is replaced while its intro is
        // still running; old keeps the first instance so its views can be inspected afterwards.
        ActivityController<MainActivity> turned = Robolectric.buildActivity(MainActivity.class).create();
        MainActivity old = turned.get();
        turned.recreate();
        wait(6);
        assertFalse(swaying(old.getWindow().getDecorView()));
        assertEquals(HomeActivity.class.getName(), next(turned.get()).getComponent().getClassName());
    }

    /**
     * Walks the view tree depth first and returns true at the first view whose rotation is not
     * zero, so one rotated child anywhere counts.
     */
    private static boolean swaying(View v) {
        if (v.getRotation() != 0f) return true;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (swaying(((ViewGroup) v).getChildAt(i))) return true;
        return false;
    }

    @Test public void offlineSplashWaitsForRetry() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline, so the splash must hold on a dialog
        // instead of moving on.
        shadowOf(cm).setActiveNetworkInfo(null);
        MainActivity splash = open(MainActivity.class);
        wait(6);
        assertNull(next(splash));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        clickInDialog("Retry");
        wait(6);
        assertEquals(LoginActivity.class.getName(), next(splash).getComponent().getClassName());
    }

    @Test public void appSwitchedOffCoversTheScreen() {
        LoginActivity a = open(LoginActivity.class);
        // The switch is written after the screen opened, so it must reach the screen as a later
        // change, not as a value read at start.
        db.collection("app_settings").document("app").set(map("appOff", true, "offReason", "Server work"));
        idle();
        assertEquals(AppClosedActivity.class.getName(), next(a).getComponent().getClassName());
    }

    @Test public void loginChecksPasswordAndVerification() {
        user("a@b.co", 0);
        // With the account signed out, the null check after the wrong password shows that a failed
        // attempt leaves nobody signed in.
        FirebaseAuth.getInstance().signOut();
        LoginActivity a = open(LoginActivity.class);
        type(a, "Email Address", "a@b.co");
        type(a, "Password", "wrong12");
        click(a, "SIGN IN");
        assertEquals("Login failed. Please try again.", ShadowToast.getTextOfLatestToast());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        type(a, "Password", "secret1");
        click(a, "SIGN IN");
        Intent i = next(a);
        // The account is unverified, so a correct sign-in leads to the verification screen and
        // passes the address on.
        assertEquals(VerifyEmailActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("a@b.co", i.getStringExtra("email"));
    }

    @Test public void loginRefusesEmptyFields() {
        LoginActivity a = open(LoginActivity.class);
        click(a, "SIGN IN");
        assertNotNull(((EditText) find(a, "Email Address")).getError());
        assertNull(next(a));
    }

    @Test public void registerSavesProfileWithReferralCode() {
        RegisterActivity a = open(RegisterActivity.class);
        ((EditText) a.findViewById(R.id.nameInput)).setText("Nila");
        ((EditText) a.findViewById(R.id.emailInput)).setText("nila@b.co");
        ((EditText) a.findViewById(R.id.mobileInput)).setText("01822222222");
        ((EditText) a.findViewById(R.id.passwordInput)).setText("secret1");
        ((android.widget.CheckBox) a.findViewById(R.id.termsCheck)).setChecked(true);
        click(a.findViewById(R.id.registerButton));
        // The stub Task calls its listeners from posts to the main looper, so the profile write
        // and the move to home wait for queued work.
        idle();
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        DocumentSnapshot d = db.collection("users").document(uid).get().getResult();
        assertEquals("Nila", d.getString("name"));
        assertTrue(d.getString("referralCode").matches("[A-Z0-9]{8}"));
        assertEquals(HomeActivity.class.getName(), next(a).getComponent().getClassName());
    }

    @Test public void verifyContinuesOnlyOnceTheLinkIsFollowed() {
        String uid = user("v@b.co", 0);
        VerifyEmailActivity a = open(VerifyEmailActivity.class, new Intent(app, VerifyEmailActivity.class).putExtra("email", "v@b.co"));
        click(a.findViewById(R.id.continueButton));
        assertNull(next(a));
        // followVerificationLink returns false unless a link was sent, so this resend is what lets
        // the next assertion pass.
        click(a.findViewById(R.id.resendButton));
        assertTrue(FirebaseAuth.getInstance().followVerificationLink("v@b.co"));
        click(a.findViewById(R.id.continueButton));
        assertEquals(HomeActivity.class.getName(), next(a).getComponent().getClassName());
        assertEquals(Boolean.TRUE, db.collection("users").document(uid).get().getResult().getBoolean("emailVerified"));
    }
}
