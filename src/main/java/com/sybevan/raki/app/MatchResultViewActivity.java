/*
 * Shows one match's result screen, kept live by a Firestore listener on the "matches" document
 * whose id comes from the "matchId" intent extra. Each snapshot makes render wipe and rebuild the
 * scrolling column. It draws the header card, the action buttons and the prize stats, then either
 * a cancellation notice or the winner and full-result tables. The listener is registered in
 * onCreate and removed in onDestroy.
 */
package com.sybevan.raki.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.ListenerRegistration;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Map;

public class MatchResultViewActivity extends AppCompatActivity {
    /**
     * Scrolling content column that render empties and refills on every snapshot, so repeated
     * updates never stack duplicate views.
     */
    private LinearLayout col;
    /**
     * Handle for the snapshot listener, kept so onDestroy can detach it.
     */
    private ListenerRegistration reg;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String matchId = getIntent().getStringExtra("matchId");
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(Pal.bg(0xFFFFF7FC));
        LinearLayout top = new LinearLayout(this); top.setGravity(Gravity.CENTER_VERTICAL); top.setPadding(UiKit.dp(this,14),UiKit.dp(this,22),UiKit.dp(this,14),UiKit.dp(this,8));
        TextView back = UiKit.text(this, "‹", 36, 0xFF111111, false); back.setPadding(0,0,UiKit.dp(this,16),0); back.setOnClickListener(v->finish()); top.addView(back); top.addView(UiKit.text(this, "Result", 24, 0xFF111111, true)); root.addView(top);
        // Width MATCH_PARENT, height 0 with weight 1, so the scroll view takes all the vertical
        // space left below the top bar.
        ScrollView sv = new ScrollView(this); col = new LinearLayout(this); col.setOrientation(LinearLayout.VERTICAL); col.setPadding(UiKit.dp(this,12),UiKit.dp(this,6),UiKit.dp(this,12),UiKit.dp(this,40)); sv.addView(col); root.addView(sv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1));
        setContentView(root);
        // The listener fires once with the current document and again on every change. When there
        // is an error or the document is missing, nothing is re-rendered, so the last shown
        // content stays.
        reg = FirebaseFirestore.getInstance().collection("matches").document(matchId).addSnapshotListener((d,e)->{ if(d!=null&&d.exists()) render(d); });
    }
    private LinearLayout card(){ LinearLayout c=new LinearLayout(this); c.setOrientation(LinearLayout.VERTICAL); c.setBackground(UiKit.round(this,0xFFFFFFFF,8,0xFFEDEDF3,2)); c.setElevation(UiKit.dp(this,2)); return c; }
    /**
     * Builds everything in a fixed order: header card, buttons, stats, then either the cancel
     * notice or the result tables. Each step appends to col, so changing the order changes the
     * screen layout.
     */
    private void render(DocumentSnapshot d){
        col.removeAllViews(); int g=UiKit.dp(this,12);
        LinearLayout h=card(); h.setGravity(Gravity.CENTER_HORIZONTAL); h.setPadding(UiKit.dp(this,10),UiKit.dp(this,14),UiKit.dp(this,10),UiKit.dp(this,14));
        TextView title=UiKit.text(this, d.getString("title") == null ? "Match" : d.getString("title"), 17, 0xFF111111, true); title.setGravity(Gravity.CENTER); h.addView(title);
        // The pattern uses a 12-hour clock with an AM/PM marker, and Locale.US keeps the digits
        // and markers in English whatever the device locale.
        Timestamp ts=d.getTimestamp("startTime"); if(ts!=null){ TextView date=UiKit.text(this,"Organised on "+new SimpleDateFormat("yyyy-MM-dd 'at' hh:mm a", Locale.US).format(ts.toDate()),18,0xFF555555,false); date.setGravity(Gravity.CENTER); h.addView(date, UiKit.margins(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT,0,UiKit.dp(this,4),0,0)); }
        col.addView(h, UiKit.margins(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT,0,0,0,g));
        LinearLayout btnRow=new LinearLayout(this);
        // Zero width with weight 1 lets this button fill the row alone, or split it equally when
        // the share button is added.
        TextView players=UiKit.textRaw(this,"\ud83d\udc65  View Players",15,0xFFFFFFFF,true); players.setGravity(Gravity.CENTER); players.setBackground(UiKit.round(this,0xFF1976D2,12,0,0)); players.setOnClickListener(v->{Intent i=new Intent(this,PlayersActivity.class);i.putExtra("matchId",d.getId());startActivity(i);}); btnRow.addView(players,new LinearLayout.LayoutParams(0,UiKit.dp(this,46),1));
        // Share button — only shown when results exist and not cancelled
        if (d.get("results") instanceof java.util.List && !((java.util.List<?>) d.get("results")).isEmpty() && !Boolean.TRUE.equals(d.getBoolean("cancelled"))) {
            TextView share=UiKit.textRaw(this,"\ud83d\udce4  Share Result",15,0xFFFFFFFF,true); share.setGravity(Gravity.CENTER); share.setBackground(UiKit.round(this,0xFF10B981,12,0,0));
            share.setOnClickListener(v->ShareHelper.shareResult(this, d));
            // Weight 1 is set on the params already attached to the share button, so the two
            // buttons get equal halves of the row.
            btnRow.addView(share,UiKit.margins(0,UiKit.dp(this,46),UiKit.dp(this,10),0,0,0)); ((LinearLayout.LayoutParams)share.getLayoutParams()).weight=1;
        }
        col.addView(btnRow, UiKit.margins(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT,0,0,0,g));

        LinearLayout stats=card(); stats.setOrientation(LinearLayout.HORIZONTAL); stats.setPadding(UiKit.dp(this,6),UiKit.dp(this,16),UiKit.dp(this,6),UiKit.dp(this,16));
        // Each of the three stats gets weight 1 of the card's width, and its value is formatted by
        // UiKit.money with " TK" appended.
        stats.addView(stat("WIN PRIZE", UiKit.money(d.get("winPrize")) + " TK"),new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));
        stats.addView(stat("PER KILL", UiKit.money(d.get("perKill")) + " TK"),new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));
        stats.addView(stat("ENTRY FEE", UiKit.money(d.get("entryFee")) + " TK"),new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));
        col.addView(stats, UiKit.margins(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT,0,0,0,g));

        // If match was cancelled, show message and stop
        if (Boolean.TRUE.equals(d.getBoolean("cancelled"))) {
            TextView msg = UiKit.text(this, "\u274c \u098f\u0987 \u09ae\u09cd\u09af\u09be\u099a \u09ac\u09be\u09a4\u09bf\u09b2 \u09b9\u09af\u09bc\u09c7\u099b\u09c7 \u2014 \u09b8\u09ac\u09be\u09b0 Entry Fee \u09ab\u09c7\u09b0\u09a4 \u09a6\u09c7\u0993\u09af\u09bc\u09be \u09b9\u09af\u09bc\u09c7\u099b\u09c7", 15, 0xFFFFFFFF, true);
            msg.setGravity(Gravity.CENTER);
            msg.setBackground(UiKit.round(this, 0xFFE53935, 10, 0, 0));
            msg.setPadding(UiKit.dp(this,12), UiKit.dp(this,14), UiKit.dp(this,12), UiKit.dp(this,14));
            col.addView(msg, UiKit.margins(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0, g));
            // Returning here skips result parsing, so a cancelled match never shows tables even if
            // it has results stored.
            return;
        }

        // Parse results
        java.util.List<Map<?,?>> all=new java.util.ArrayList<>(); java.util.List<Map<?,?>> winners=new java.util.ArrayList<>();
        // Only Map entries are kept, and other list items are silently skipped. An entry counts as
        // a winner only when its "winner" value is Boolean true.
        Object raw=d.get("results"); if(raw instanceof java.util.List) for(Object o:(java.util.List<?>)raw){ if(o instanceof Map){ Map<?,?> m=(Map<?,?>)o; all.add(m); if(Boolean.TRUE.equals(m.get("winner"))) winners.add(m); } }
        // Reached when "results" is absent, empty or holds no maps. Shows a centred grey message
        // instead of tables.
        if(all.isEmpty()){ TextView emp=UiKit.text(this,"\u09b0\u09c7\u099c\u09be\u09b2\u09cd\u099f \u098f\u0996\u09a8\u09cb \u09a6\u09c7\u0993\u09af\u09bc\u09be \u09b9\u09af\u09bc\u09a8\u09bf",16,0xFF8A8A99,true); emp.setGravity(Gravity.CENTER); emp.setPadding(0,UiKit.dp(this,40),0,0); col.addView(emp); return; }
        // If no winner flagged but position 1 exists, show it
        if(winners.isEmpty()) for(Map<?,?> m:all) if(num(m.get("position"))==1) winners.add(m);
        // After the position-1 fallback, every entry with position 1 appears here. An entry with a
        // missing or non-numeric position reads as 0 and never qualifies.
        if(!winners.isEmpty()) col.addView(table("WINNER WINNER WINNER",winners), UiKit.margins(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT,0,0,0,g));
        col.addView(table("FULL RESULT",all), UiKit.margins(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT,0,0,0,g));
    }
    /**
     * Reads any Number type and truncates it to a long, so 2.9 becomes 2. Null or non-numeric
     * values give 0.
     */
    private long num(Object o){ return o instanceof Number ? ((Number)o).longValue() : 0; }
    /**
     * One stat column: a grey label with its bold value below it.
     */
    private LinearLayout stat(String label,String value){ LinearLayout l=new LinearLayout(this); l.setOrientation(LinearLayout.VERTICAL); l.setGravity(Gravity.CENTER); l.addView(UiKit.text(this,label,17,0xFF666677,false)); l.addView(UiKit.text(this,value,17,0xFF111111,true),UiKit.margins(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT,0,UiKit.dp(this,10),0,0)); return l; }
    /**
     * A card holding a coloured title strip, a blue column-header row, then one row per result
     * map, in list order.
     */
    private View table(String title,java.util.List<Map<?,?>> rows){
        LinearLayout c=card(); TextView hdr=UiKit.text(this,title,20,0xFF111111,true); hdr.setTextColor(0xFF111111); hdr.setGravity(Gravity.CENTER); hdr.setBackgroundColor(Pal.bg(0xFFFFA726)); hdr.setPadding(0,UiKit.dp(this,12),0,UiKit.dp(this,12)); c.addView(hdr,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
        c.addView(row("#","Player Name","Kills","Winning",true));
        for(Map<?,?> r:rows){ 
            // Show player names joined with +
            Object pNames=r.get("players"); StringBuilder names=new StringBuilder();
            // Team names are joined with "  +  ", so ["A","B"] shows as "A  +  B". Non-string
            // items are printed through their toString.
            if(pNames instanceof java.util.List){ for(Object n:(java.util.List<?>)pNames){ if(names.length()>0) names.append("  +  "); names.append(n); } }
            // Falls back to the single "name" field only when "players" is absent or gave no
            // names.
            if(names.length()==0) names.append(r.get("name"));
            long pos=num(r.get("position")); 
            // Position 0, meaning missing or non-numeric, is shown as "-". Kills default to 0 the
            // same way.
            c.addView(row(pos==0?"-":String.valueOf(pos),names.toString(),String.valueOf(num(r.get("kills"))),UiKit.money(r.get("prize")),false)); 
        }
        return c; }
    /**
     * The rank column is a fixed 40dp, and the rest of the width is split 2.3 : 0.9 : 1.1 among
     * name, kills and prize. Header rows are blue with white bold text. Body rows are wrapped with
     * a 1dp divider underneath, inset on both sides.
     */
    private View row(String rank,String name,String kills,String win,boolean header){ LinearLayout r=new LinearLayout(this); r.setGravity(Gravity.CENTER_VERTICAL); r.setPadding(UiKit.dp(this,10),UiKit.dp(this,header?14:16),UiKit.dp(this,10),UiKit.dp(this,header?14:16)); if(header) r.setBackgroundColor(Pal.bg(0xFF1976D2)); int color=header?0xFFFFFFFF:0xFF333333; r.addView(UiKit.text(this,rank,16,color,header),new LinearLayout.LayoutParams(UiKit.dp(this,40),ViewGroup.LayoutParams.WRAP_CONTENT)); r.addView(UiKit.text(this,name,header?17:15,color,header),new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,2.3f)); r.addView(UiKit.text(this,kills,header?17:15,color,header),new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,0.9f)); r.addView(UiKit.text(this,win,header?17:15,color,header),new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1.1f)); if(!header){ LinearLayout wrap=new LinearLayout(this); wrap.setOrientation(LinearLayout.VERTICAL); wrap.addView(r); View div=new View(this); div.setBackgroundColor(Pal.bg(0xFFE3E3EA)); wrap.addView(div,UiKit.margins(ViewGroup.LayoutParams.MATCH_PARENT,UiKit.dp(this,1),UiKit.dp(this,14),0,UiKit.dp(this,14),0)); return wrap;} return r; }
    /**
     * Removing the registration stops snapshots from calling render on a destroyed activity.
     */
    @Override protected void onDestroy(){ if(reg!=null) reg.remove(); super.onDestroy(); }
}
