/*
 * Builds, in code, a support chat screen for the signed-in user and keeps it in sync with that
 * user's Firestore message thread. onCreate lays out a header, a scrolling message list,
 * quick-reply chips and a composer, then attaches a snapshot listener that rebuilds every bubble
 * on each update. Typed text and media from the ChatMedia listener both pass the shared throttleOk
 * timestamp check before push. push adds the message and merges summary fields into the parent
 * chat document. The listener and the media controller are released in onDestroy.
 */
package com.sybevan.raki.app;

import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.Timestamp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.SetOptions;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Support chat with the admin. Messages live under support_chats/{uid}/messages.
 * Shows a quick-reply chip row and lets you send text, voice messages and photos.
 */
public class SupportChatActivity extends AppCompatActivity {

    /**
     * uid stays empty until onCreate sets it. userName starts as "Player", then takes the auth
     * display name, then the users/{uid} "name" field once that read succeeds, so messages sent
     * before the read lands carry the earlier name.
     */
    private String uid = "", userName = "Player";
    private FirebaseFirestore db;
    /**
     * Kept so onDestroy can detach the live message query.
     */
    private ListenerRegistration reg;
    private EditText input;
    private LinearLayout msgs, chips;
    private ScrollView scroll;
    private ChatMedia.Controller media;
    /**
     * Epoch millis of the last accepted send, shared by text and media sends.
     */
    private long lastSend = 0;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        FirebaseUser u = FirebaseAuth.getInstance().getCurrentUser();
        // Without a signed-in user there is no uid to address the chat, so the activity closes
        // before building any views.
        if (u == null) { finish(); return; }
        uid = u.getUid();
        if (u.getDisplayName()!=null && !u.getDisplayName().trim().isEmpty()) userName = u.getDisplayName().trim();
        db = FirebaseFirestore.getInstance();

        LinearLayout page = new LinearLayout(this); page.setOrientation(LinearLayout.VERTICAL);
        page.setBackgroundColor(Pal.bg(0xFFF4F0FA));

        // ---------- Header ----------
        LinearLayout header = new LinearLayout(this); header.setGravity(Gravity.CENTER_VERTICAL);
        header.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{0xFF6A3DE8,0xFF3B5BDB}));
        header.setPadding(UiKit.dp(this,12),UiKit.dp(this,26),UiKit.dp(this,12),UiKit.dp(this,14));
        TextView back = UiKit.textRaw(this,"‹",34,0xFFFFFFFF,false); back.setOnClickListener(v->finish());
        header.addView(back, new LinearLayout.LayoutParams(UiKit.dp(this,38), ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout hc = new LinearLayout(this); hc.setOrientation(LinearLayout.VERTICAL);
        hc.addView(UiKit.textRaw(this,"🎧  Admin Support",20,0xFFFFFFFF,true));
        hc.addView(UiKit.textRaw(this,"সাধারণত কিছুক্ষণের মধ্যেই উত্তর পাবেন",12,0xFFE0E7FF,false));
        header.addView(hc, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        page.addView(header);

        // ---------- Messages ----------
        scroll = new ScrollView(this); scroll.setFillViewport(true);
        LinearLayout area = new LinearLayout(this); area.setOrientation(LinearLayout.VERTICAL);
        area.setPadding(UiKit.dp(this,12),UiKit.dp(this,12),UiKit.dp(this,12),UiKit.dp(this,12));
        msgs = new LinearLayout(this); msgs.setOrientation(LinearLayout.VERTICAL);
        area.addView(msgs); scroll.addView(area);
        // Height 0 with weight 1 gives the message list all the vertical space left between the
        // header and the composer.
        page.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        // ---------- Quick-reply chips (hidden once a message exists) ----------
        chips = new LinearLayout(this); chips.setOrientation(LinearLayout.HORIZONTAL);
        chips.setPadding(UiKit.dp(this,10),UiKit.dp(this,4),UiKit.dp(this,10),UiKit.dp(this,4));
        String[] qs = {"ডিপোজিট সমস্যা","উইথড্র সমস্যা","ম্যাচ / রুম সমস্যা","অ্যাকাউন্ট সমস্যা"};
        for (String q : qs) {
            TextView c = UiKit.text(this, q, 13, 0xFF3F2A8C, true);
            c.setPadding(UiKit.dp(this,12),UiKit.dp(this,7),UiKit.dp(this,12),UiKit.dp(this,7));
            c.setBackground(UiKit.round(this, 0xFFE3DAF7, 16, 0, 0));
            // A tap only prefills the input with the translated label plus ": " and moves the
            // cursor to the end; nothing is sent until the send button is pressed. input is
            // assigned further down but is read only on click, after onCreate has finished.
            c.setOnClickListener(v->{ input.setText(Lang.t(q) + ": "); input.setSelection(input.getText().length()); });
            chips.addView(c, UiKit.margins(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT,0,0,UiKit.dp(this,8),0));
        }
        HorizontalScrollView hs = new HorizontalScrollView(this); hs.setHorizontalScrollBarEnabled(false);
        // This scroll view is the chips' parent, which the snapshot listener shows or hides
        // through chips.getParent().
        hs.addView(chips); hs.setTag("chips"); page.addView(hs);

        // ---------- Composer ----------
        LinearLayout bar = new LinearLayout(this); bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setBackgroundColor(Pal.bg(0xFFFFFFFF));
        bar.setPadding(UiKit.dp(this,10),UiKit.dp(this,8),UiKit.dp(this,10),UiKit.dp(this,8));

        // Each media callback builds a message with empty text and passes a short label that push
        // stores as lastMessage in the chat summary.
        media = new ChatMedia.Controller(this, new ChatMedia.Listener() {
            @Override public void onVoice(String b64, int durSec) {
                Map<String,Object> mm = new HashMap<>(); mm.put("type","voice"); mm.put("voice",b64); mm.put("dur",durSec); mm.put("text","");
                sendMsg(mm, "🎤 ভয়েস মেসেজ");
            }
            @Override public void onImage(String b64) {
                Map<String,Object> mm = new HashMap<>(); mm.put("type","image"); mm.put("image",b64); mm.put("text","");
                sendMsg(mm, "🖼 ছবি");
            }
        }, 0xFF6A3DE8);
        // Image button beside the input box.
        bar.addView(media.imageBtn, UiKit.margins(UiKit.dp(this,42), UiKit.dp(this,42), 0, 0, UiKit.dp(this,6), 0));

        input = new EditText(this); input.setHint("মেসেজ লিখুন...");
        input.setTextSize(16); input.setTextColor(Pal.fg(0xFF1A1A2E)); input.setHintTextColor(Pal.fg(0xFF8A8A99));
        input.setBackground(UiKit.round(this, 0xFFF3F4F8, 22, 0, 0));
        input.setPadding(UiKit.dp(this,16),UiKit.dp(this,10),UiKit.dp(this,16),UiKit.dp(this,10)); input.setMaxLines(4);
        // Typed text is capped at 500 characters.
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(500)});
        bar.addView(input, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        // mic beside the input box
        bar.addView(media.micBtn, UiKit.margins(UiKit.dp(this,42), UiKit.dp(this,42), UiKit.dp(this,6), 0, 0, 0));

        TextView send = UiKit.textRaw(this,"➤",20,0xFFFFFFFF,true); send.setGravity(Gravity.CENTER);
        send.setBackground(UiKit.round(this, 0xFFFF6B18, 24, 0, 0));
        bar.addView(send, UiKit.margins(UiKit.dp(this,46), UiKit.dp(this,46), UiKit.dp(this,8), 0, 0, 0));
        page.addView(bar);
        media.setInputRow(bar);
        page.addView(media.recBar);

        setContentView(page);
        send.setOnClickListener(v->send());

        // resolve user name
        db.collection("users").document(uid).get().addOnSuccessListener(s->{
            if (s!=null&&s.exists()&&s.getString("name")!=null&&!s.getString("name").trim().isEmpty()) userName = s.getString("name").trim();
        });
        // Opening the screen resets the user's unread counter.
        markRead();

        // live thread
        SimpleDateFormat fmt = new SimpleDateFormat("dd MMM, hh:mm a", Locale.US);
        // Sorted oldest first by createdAt and capped at 200 documents.
        reg = db.collection("support_chats").document(uid).collection("messages")
                .orderBy("createdAt", Query.Direction.ASCENDING).limit(200)
                .addSnapshotListener((snap,e)->{
                    // On an error the snapshot is null and the list on screen is left as it is.
                    if (snap==null) return;
                    // Every snapshot clears and recreates all bubbles. hasU turns true when any
                    // message's from is not "user", including a missing from.
                    msgs.removeAllViews(); boolean hasU=false;
                    for (DocumentSnapshot d : snap.getDocuments()) {
                        String from = d.getString("from"); boolean user = "user".equals(from);
                        if (!user) hasU=true;
                        LinearLayout bubble = new LinearLayout(this); bubble.setOrientation(LinearLayout.VERTICAL);
                        bubble.setTag(Lang.NOTR);
                        bubble.setBackground(UiKit.round(this, user?0xFFFF6B18:0xFFFFFFFF, 16, user?0xFFFF6B18:0xFFE9E3F5, 2));
                        bubble.setPadding(UiKit.dp(this,12),UiKit.dp(this,8),UiKit.dp(this,12),UiKit.dp(this,6));
                        String txt=d.getString("text"); if(txt==null)txt="";
                        int fg = user?0xFFFFFFFF:0xFFFF6B18;
                        View mv = ChatMedia.mediaFor(this, d, fg, user?0x55FFFFFF:0x22000000);
                        if (mv!=null) bubble.addView(mv);
                        // With no media view the text line is always added, even when empty, so
                        // each bubble has a body; with media, text appears only if non-empty.
                        if (mv==null || !txt.isEmpty()) bubble.addView(UiKit.textRaw(this, txt, 15, user?0xFFFFFFFF:Pal.fg(0xFF22223A), false));
                        // ESTIMATE yields a local time for a just-sent message whose server
                        // timestamp is still pending, instead of null.
                        Timestamp ts = d.getTimestamp("createdAt", DocumentSnapshot.ServerTimestampBehavior.ESTIMATE);
                        if (ts!=null) { TextView tv = UiKit.textRaw(this, fmt.format(ts.toDate()), 10, user?0xFFFFE0CC:0xFF8A8A99, false); tv.setGravity(Gravity.END); bubble.addView(tv); }
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
                        lp.gravity = user? Gravity.END : Gravity.START; lp.bottomMargin = UiKit.dp(this,8);
                        // A 56dp margin on the opposite side keeps bubbles off the full width:
                        // user bubbles sit right, admin bubbles sit left.
                        if (user) lp.leftMargin = UiKit.dp(this,56); else lp.rightMargin = UiKit.dp(this,56);
                        msgs.addView(bubble, lp);
                    }
                    if (snap.isEmpty()) {
                        TextView hi = UiKit.text(this, "👋 হ্যালো! আপনার সমস্যাটা লিখে পাঠান, অ্যাডমিন এখানেই উত্তর দেবেন।", 14, 0xFF555566, false);
                        hi.setGravity(Gravity.CENTER); hi.setPadding(UiKit.dp(this,20),UiKit.dp(this,30),UiKit.dp(this,20),UiKit.dp(this,10)); msgs.addView(hi);
                    }
                    // hide chips once the conversation has a message
                    View hsv = (View) chips.getParent(); hsv.setVisibility(snap.isEmpty()? View.VISIBLE : View.GONE);
                    // Runs on every snapshot that holds any such message, so the reset write
                    // repeats even when nothing new arrived.
                    if (hasU) markRead();
                    // Posting defers the scroll until the new bubbles are laid out, so fullScroll
                    // reaches the real bottom.
                    scroll.post(()-> scroll.fullScroll(View.FOCUS_DOWN));
                });
    }

    private void markRead() {
        Map<String,Object> m = new HashMap<>(); m.put("unreadUser", 0);
        // Merge changes only unreadUser and creates the chat document if it does not exist.
        db.collection("support_chats").document(uid).set(m, SetOptions.merge());
    }

    private void send() {
        // Blank input returns before the throttle check, so it does not use up the send window.
        String t = input.getText().toString().trim(); if(t.isEmpty()) return;
        if (!throttleOk()) return;
        // The draft is cleared only after the throttle passes, so a rejected tap keeps the text.
        input.setText("");
        Map<String,Object> mm = new HashMap<>(); mm.put("type","text"); mm.put("text",t);
        push(mm, t);
    }
    private boolean throttleOk() {
        long now=System.currentTimeMillis();
        // With a 1200ms window, sends at 1000 then 2000 reject the second (1000 < 1200) and leave
        // lastSend at 1000; a send at 2300 then passes.
        if (now-lastSend<1200){ Toast.makeText(this, Lang.t("একটু অপেক্ষা করুন"), Toast.LENGTH_SHORT).show(); return false; }
        lastSend=now; return true;
    }
    private void sendMsg(Map<String,Object> data, String preview){ if(!throttleOk())return; push(data, preview); }

    private void push(Map<String,Object> data, String preview) {
        // Copied so the caller's map is not changed; from and createdAt overwrite any keys of the
        // same name.
        Map<String,Object> m=new HashMap<>(data);
        m.put("from","user");
        m.put("createdAt", FieldValue.serverTimestamp());
        // Only failure is handled here; on success the snapshot listener shows the new message.
        db.collection("support_chats").document(uid).collection("messages").add(m)
          .addOnFailureListener(e->Toast.makeText(this, Lang.t("মেসেজ পাঠানো যায়নি, আবার চেষ্টা করুন")+(e.getMessage()==null?"":"\n"+e.getMessage()),Toast.LENGTH_LONG).show());
        // The summary write is issued right away, without waiting for the message add to finish.
        Map<String,Object> s=new HashMap<>();
        s.put("uid",uid); s.put("userName",userName); s.put("lastMessage",preview); s.put("lastFrom","user");
        s.put("lastAt",FieldValue.serverTimestamp());
        // unreadAdmin is incremented atomically on the server, and unreadUser is reset because the
        // user is the one sending.
        s.put("unreadAdmin",FieldValue.increment(1L)); s.put("unreadUser",0);
        db.collection("support_chats").document(uid).set(s, SetOptions.merge());
    }

    /**
     * The null checks matter because onCreate can finish early, before reg and media are assigned;
     * removing reg stops callbacks from touching views after destroy.
     */
    @Override protected void onDestroy() { if(reg!=null) reg.remove(); if(media!=null) media.release(); super.onDestroy(); }
}
