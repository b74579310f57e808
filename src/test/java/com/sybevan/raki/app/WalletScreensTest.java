/*
 * Robolectric tests of the money screens, each run against a user made by user(...), whose second
 * argument the balance checks treat as the deposit balance. Each test seeds Firestore documents,
 * drives the screen by its visible labels and then reads back the transactions, users, promos or
 * tiktok_requests documents. It asserts both what a refused entry left unwritten and the exact
 * fields of an accepted one.
 */
package com.sybevan.raki.app;

import static org.junit.Assert.*;

import android.widget.EditText;

import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentSnapshot;

import org.junit.Test;

import java.util.List;

public class WalletScreensTest extends AppTest {

    @Test public void depositSendsAPendingRequestAfterChecks() {
        String uid = user("d@b.co", 0);
        DepositActivity a = open(DepositActivity.class);
        click(a, "Nagad");
        type(a, "Deposit amount", "500");
        type(a, "Number you sent", "0171");
        type(a, "Transaction ID", "abc123xyz");
        // An 11-digit number is required: 0171 is refused with an error on its field, and nothing
        // is written.
        click(a, "Verify");
        assertNotNull(((EditText) find(a, "Number you sent")).getError());
        assertTrue(db.collection("transactions").get().getResult().isEmpty());
        type(a, "Number you sent", "01712345678");
        click(a, "Verify");
        List<DocumentSnapshot> tx = db.collection("transactions").get().getResult().getDocuments();
        assertEquals(1, tx.size());
        DocumentSnapshot d = tx.get(0);
        assertEquals(uid, d.getString("uid"));
        assertEquals("deposit", d.getString("type"));
        assertEquals("Nagad", d.getString("method"));
        // The transaction id is stored upper-cased: abc123xyz becomes ABC123XYZ.
        assertEquals("ABC123XYZ", d.getString("txnId"));
        assertEquals(500L, (long) d.getLong("amount"));
        assertEquals("pending", d.getString("status"));
        assertTrue(a.isFinishing());
    }

    @Test public void historyListsOwnTransactionsNewestFirst() {
        String uid = user("h@b.co", 0);
        db.collection("transactions").add(map("uid", uid, "type", "deposit", "amount", 200, "method", "bKash", "status", "approved", "createdAt", new Timestamp(1_000, 0)));
        db.collection("transactions").add(map("uid", uid, "type", "withdraw", "amount", 80, "method", "Rocket", "status", "pending", "createdAt", new Timestamp(2_000, 0)));
        // Another user's row, with amount 999, must not appear in this user's list.
        db.collection("transactions").add(map("uid", "other", "type", "deposit", "amount", 999, "status", "pending"));
        HistoryActivity a = open(HistoryActivity.class);
        android.view.View w = find(a, "Withdraw  -৳80"), d = find(a, "Deposit  +৳200");
        assertNotNull(w);
        assertNotNull(d);
        assertNull(find(a, "999"));
        android.view.ViewGroup col = (android.view.ViewGroup) w.getParent().getParent();
        // w and d are the label views, their parents are the rows, and the rows' parent is the
        // list, so the withdrawal at 2000 seconds must sit above the deposit at 1000.
        assertTrue(col.indexOfChild((android.view.View) w.getParent()) < col.indexOfChild((android.view.View) d.getParent()));
    }

    @Test public void referShowsCodeAndCount() {
        String uid = user("f@b.co", 0);
        // Two referral documents naming this uid give the count of 2.
        db.collection("referrals").document("n1").set(map("referrerUid", uid));
        db.collection("referrals").document("n2").set(map("referrerUid", uid));
        ReferActivity a = open(ReferActivity.class);
        assertNotNull(find(a, "KHTEST22"));
        assertNotNull(find(a, "Total referrals: 2"));
        click(a, "Copy code");
        assertEquals("KHTEST22", app.getSystemService(android.content.ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test public void profileEditRefusesEmptyNameThenSaves() {
        String uid = user("m@b.co", 0);
        MyProfileActivity a = open(MyProfileActivity.class);
        EditText name = (EditText) find(a, "Rafi");
        // A single space must count as empty, so the name is judged after trimming.
        name.setText(" ");
        click(a, "SAVE");
        assertNotNull(name.getError());
        assertEquals("Rafi", db.collection("users").document(uid).get().getResult().getString("name"));
        name.setText("Rafi Khan");
        click(a, "SAVE");
        assertEquals("Rafi Khan", db.collection("users").document(uid).get().getResult().getString("name"));
    }

    /**
     * Reads a balance field of the user document as a double for the tolerance checks.
     */
    private double balance(String uid, String field) { return db.collection("users").document(uid).get().getResult().getDouble(field); }

    @Test public void walletShowsBalancesFromTheUserDoc() {
        String uid = user("wa@b.co", 150);
        db.collection("users").document(uid).update("winningBalance", 50);
        WalletActivity a = open(WalletActivity.class);
        // The total is deposit plus winnings: 150 + 50 gives 200, shown alongside both parts.
        assertNotNull(find(a, "৳ 200"));
        assertNotNull(find(a, "৳ 150"));
        assertNotNull(find(a, "৳ 50"));
    }

    @Test public void withdrawRefusesBelowMinimumThenTakesWinnings() {
        String uid = user("w@b.co", 40);
        db.collection("users").document(uid).update("winningBalance", 300);
        // Limits for this test: withdrawals from 100 to 1000, one a day, with Rocket switched off.
        db.collection("app_settings").document("withdraw").set(map("minAmount", 100, "maxAmount", 1000, "dailyLimit", 1, "rocketEnabled", false));
        WithdrawActivity a = open(WithdrawActivity.class);
        android.view.ViewGroup form = (android.view.ViewGroup) find(a, "Withdrawal Details").getParent();
        // The submit control is taken as the last child of the form that holds the Withdrawal
        // Details heading.
        android.view.View submit = form.getChildAt(form.getChildCount() - 1);
        type(a, "Mobile Number", "01712345678");
        type(a, "Amount to Withdraw", "120");
        click(a, "Rocket");
        // Refused because Rocket is disabled, though 120 lies within the limits.
        click(submit);
        assertTrue(db.collection("transactions").get().getResult().isEmpty());
        click(a, "Nagad");
        type(a, "Amount to Withdraw", "80");
        // Refused because 80 is below the minimum of 100.
        click(submit);
        assertTrue(db.collection("transactions").get().getResult().isEmpty());
        type(a, "Amount to Withdraw", "120");
        click(submit);
        assertEquals(180.0, balance(uid, "winningBalance"), 1e-9);
        // Only winnings pay the withdrawal: 300 − 120 leaves 180, while the deposit balance stays
        // at 40.
        assertEquals(40.0, balance(uid, "depositBalance"), 1e-9);
        DocumentSnapshot tx = db.collection("transactions").get().getResult().getDocuments().get(0);
        assertEquals("withdraw", tx.getString("type"));
        assertEquals("Nagad", tx.getString("method"));
        assertEquals(120L, (long) tx.getLong("amount"));
        assertEquals("pending", tx.getString("status"));
        assertTrue(a.isFinishing());
    }

    @Test public void dailyBonusOncePerDayAndPromoCodeOnce() {
        String uid = user("bo@b.co", 0);
        db.collection("app_settings").document("daily_bonus").set(map("enabled", true, "amount", 5));
        db.collection("promos").document("WELCOME10").set(map("active", true, "amount", 10, "maxUses", 100, "usedCount", 0));
        BonusActivity a = open(BonusActivity.class);
        android.view.View claim = find(a, "Claim ৳ 5");
        click(claim);
        // A second claim on the same day must add nothing, so the balance stays 5.
        click(claim);
        assertEquals(5.0, balance(uid, "depositBalance"), 1e-9);
        type(a, "PROMO CODE", "NOPE99");
        click(a, "Apply Code");
        assertEquals(5.0, balance(uid, "depositBalance"), 1e-9);
        type(a, "PROMO CODE", "welcome10");
        click(a, "Apply Code");
        type(a, "PROMO CODE", "WELCOME10");
        click(a, "Apply Code");
        // Only one of the two spellings may credit the code: 5 + 10 gives 15, and usedCount goes
        // from 0 to 1, whichever of them was accepted.
        assertEquals(15.0, balance(uid, "depositBalance"), 1e-9);
        assertEquals(1L, (long) db.collection("promos").document("WELCOME10").get().getResult().getLong("usedCount"));
    }

    @Test public void tiktokLinkIsSavedAsPendingAndListed() {
        String uid = user("tt@b.co", 0);
        TikTokActivity a = open(TikTokActivity.class);
        type(a, "TikTok Username", "@rafi");
        type(a, "Video Link", "https://example.com/v/1");
        click(a, "Submit Video");
        // A link outside tiktok.com is refused, so no request is written.
        assertTrue(db.collection("tiktok_requests").get().getResult().isEmpty());
        type(a, "Video Link", "https://www.tiktok.com/@rafi/video/123");
        click(a, "Submit Video");
        DocumentSnapshot r = db.collection("tiktok_requests").get().getResult().getDocuments().get(0);
        assertEquals(uid, r.getString("uid"));
        // The leading @ is dropped from the stored username.
        assertEquals("rafi", r.getString("tiktokUsername"));
        assertEquals("pending", r.getString("status"));
        assertNotNull(find(a, "tiktok.com/@rafi/video/123"));
    }
}
