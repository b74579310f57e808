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
        assertEquals("ABC123XYZ", d.getString("txnId"));
        assertEquals(500L, (long) d.getLong("amount"));
        assertEquals("pending", d.getString("status"));
        assertTrue(a.isFinishing());
    }

    @Test public void historyListsOwnTransactionsNewestFirst() {
        String uid = user("h@b.co", 0);
        db.collection("transactions").add(map("uid", uid, "type", "deposit", "amount", 200, "method", "bKash", "status", "approved", "createdAt", new Timestamp(1_000, 0)));
        db.collection("transactions").add(map("uid", uid, "type", "withdraw", "amount", 80, "method", "Rocket", "status", "pending", "createdAt", new Timestamp(2_000, 0)));
        db.collection("transactions").add(map("uid", "other", "type", "deposit", "amount", 999, "status", "pending"));
        HistoryActivity a = open(HistoryActivity.class);
        android.view.View w = find(a, "Withdraw  -৳80"), d = find(a, "Deposit  +৳200");
        assertNotNull(w);
        assertNotNull(d);
        assertNull(find(a, "999"));
        android.view.ViewGroup col = (android.view.ViewGroup) w.getParent().getParent();
        assertTrue(col.indexOfChild((android.view.View) w.getParent()) < col.indexOfChild((android.view.View) d.getParent()));
    }

    @Test public void referShowsCodeAndCount() {
        String uid = user("f@b.co", 0);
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
        name.setText(" ");
        click(a, "SAVE");
        assertNotNull(name.getError());
        assertEquals("Rafi", db.collection("users").document(uid).get().getResult().getString("name"));
        name.setText("Rafi Khan");
        click(a, "SAVE");
        assertEquals("Rafi Khan", db.collection("users").document(uid).get().getResult().getString("name"));
    }
}
