/*
 * Shows a live ranking of up to twenty users ordered by their "winningBalance" field in Firestore,
 * plus a bar for the signed-in user's own rank and balance. onCreate builds the whole view tree in
 * code, then starts a one-time read of the current user's document and a snapshot listener on the
 * ranking query. Each snapshot clears and rebuilds the podium (places 1 to 3) and the list (places
 * 4 and up) and refreshes the rank bar. The fields myRank and myWin are shared between the read
 * callback, the listener and updateBar. onDestroy removes the listener.
 */
package com.sybevan.raki.app;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;

import java.util.ArrayList;
import java.util.List;

public class LeaderboardActivity extends AppCompatActivity {
    /**
     * Empty when nobody is signed in, so no row ever matches and the user stays unranked.
     */
    private String myUid = "";
    private double myWin = 0;
    /**
     * 1-based position among the shown rows; 0 means the user is not in them.
     */
    private int myRank = 0;
    private ListenerRegistration reg;
    private LinearLayout podium;
    private LinearLayout list;
    private TextView rankBadge;
    private TextView rankSub;
    private TextView rankAmount;
    @Override protected void onCreate(Bundle s) {
        // With no signed-in user myUid stays "", which later skips the own-document read.
        super.onCreate(s); FirebaseUser u=FirebaseAuth.getInstance().getCurrentUser(); myUid=u==null?"":u.getUid();
        LinearLayout root=new LinearLayout(this);root.setOrientation(LinearLayout.VERTICAL);root.setBackgroundColor(Pal.bg(0xFFF7F3FF));

        // Scrollable content
        ScrollView scroll=new ScrollView(this);LinearLayout content=new LinearLayout(this);content.setOrientation(LinearLayout.VERTICAL);content.setPadding(UiKit.dp(this,14),UiKit.dp(this,14),UiKit.dp(this,14),UiKit.dp(this,20));
        // Height 0 with weight 1 lets the scroll view take all leftover height, so the rank bar
        // added to root afterwards stays fixed below the scrolling content.
        scroll.addView(content);root.addView(scroll,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1));

        // ── Hero header ──
        LinearLayout hero=new LinearLayout(this);hero.setGravity(Gravity.CENTER_VERTICAL);
        GradientDrawable hb=new GradientDrawable(GradientDrawable.Orientation.TL_BR,new int[]{0xFF5B21B6,0xFF3B5BDB});hb.setCornerRadius(UiKit.dp(this,26));hero.setBackground(hb);
        hero.setPadding(UiKit.dp(this,14),UiKit.dp(this,16),UiKit.dp(this,16),UiKit.dp(this,56));
        TextView back=UiKit.text(this,"‹",30,Color.WHITE,true);back.setGravity(Gravity.CENTER);back.setBackground(UiKit.round(this,0x33FFFFFF,40,0,0));back.setOnClickListener(v->finish());
        hero.addView(back,new LinearLayout.LayoutParams(UiKit.dp(this,44),UiKit.dp(this,44)));
        LinearLayout hc=new LinearLayout(this);hc.setOrientation(LinearLayout.VERTICAL);hc.addView(UiKit.text(this,"Leaderboard",25,Color.WHITE,true));hc.addView(UiKit.text(this,"\u09af\u09be\u09b0 \u0989\u0987\u09a8\u09bf\u0982 \u09ac\u09cd\u09af\u09be\u09b2\u09c7\u09a8\u09cd\u09b8 \u09b8\u09ac\u099a\u09c7\u09af\u09bc\u09c7 \u09ac\u09c7\u09b6\u09bf, \u09b8\u09c7-\u0987 \u09e7 \u09a8\u09ae\u09cd\u09ac\u09b0\u09c7",13,0xFFE0E6FF,false));hero.addView(hc,UiKit.margins(0,ViewGroup.LayoutParams.WRAP_CONTENT,UiKit.dp(this,12),0,0,0));((LinearLayout.LayoutParams)hc.getLayoutParams()).weight=1;hero.addView(UiKit.text(this,"🏅",30,Color.WHITE,false));
        content.addView(hero);

        // ── Podium (top 3) ──
        podium=new LinearLayout(this);podium.setGravity(Gravity.TOP);
        content.addView(podium,UiKit.margins(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT,0,-UiKit.dp(this,42),0,0));

        // ── Rest of list ──
        list=new LinearLayout(this);list.setOrientation(LinearLayout.VERTICAL);
        content.addView(list,UiKit.margins(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT,0,UiKit.dp(this,12),0,0));

        // ── My rank bar ──
        LinearLayout bar=new LinearLayout(this);bar.setGravity(Gravity.CENTER_VERTICAL);
        GradientDrawable bb=new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,new int[]{0xFF4C1D95,0xFF6D28D9});bb.setCornerRadius(UiKit.dp(this,20));bar.setBackground(bb);
        bar.setPadding(UiKit.dp(this,12),UiKit.dp(this,12),UiKit.dp(this,16),UiKit.dp(this,12));
        rankBadge=UiKit.text(this,"—",20,0xFF3B2A00,true);rankBadge.setTextColor(0xFF3B2A00);rankBadge.setGravity(Gravity.CENTER);rankBadge.setBackground(UiKit.round(this,0xFFFFD54F,14,0,0));
        bar.addView(rankBadge,new LinearLayout.LayoutParams(UiKit.dp(this,54),UiKit.dp(this,54)));
        LinearLayout bc=new LinearLayout(this);bc.setOrientation(LinearLayout.VERTICAL);bc.addView(UiKit.text(this,"\u0986\u09aa\u09a8\u09be\u09b0 \u09b0\u200d\u09cd\u09af\u09be\u0999\u09cd\u0995",17,Color.WHITE,true));bc.addView(rankSub=UiKit.text(this,"\u09ae\u09cd\u09af\u09be\u099a \u099c\u09bf\u09a4\u09c7 \u09b0\u200d\u09cd\u09af\u09be\u0999\u09cd\u0995\u09bf\u0982\u09af\u09bc\u09c7 \u0986\u09b8\u09c1\u09a8",13,0xFFD9CCFF,false));bar.addView(bc,UiKit.margins(0,ViewGroup.LayoutParams.WRAP_CONTENT,UiKit.dp(this,12),0,0,0));((LinearLayout.LayoutParams)bc.getLayoutParams()).weight=1;
        LinearLayout ba=new LinearLayout(this);ba.setOrientation(LinearLayout.VERTICAL);ba.setGravity(Gravity.END);ba.addView(rankAmount=UiKit.text(this,"৳0",22,Color.WHITE,true));ba.addView(UiKit.text(this,"\u0989\u0987\u09a8\u09bf\u0982 \u09ac\u09cd\u09af\u09be\u09b2\u09c7\u09a8\u09cd\u09b8",12,0xFFD9CCFF,false));
        bar.addView(ba);root.addView(bar,UiKit.margins(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT,UiKit.dp(this,14),UiKit.dp(this,6),UiKit.dp(this,14),UiKit.dp(this,14)));
        setContentView(root);

        FirebaseFirestore db=FirebaseFirestore.getInstance();
        // Fills myWin even when the user is outside the top twenty; a missing or non-numeric field
        // counts as 0.
        if(!myUid.isEmpty())db.collection("users").document(myUid).get().addOnSuccessListener(d->{Object v=d.get("winningBalance");myWin=v instanceof Number?((Number)v).doubleValue():0;updateBar();});
        // Views are cleared before the error check, so a failed update replaces any earlier
        // ranking with only the message.
        reg=db.collection("users").orderBy("winningBalance",Query.Direction.DESCENDING).limit(20).addSnapshotListener((snap,err)->{podium.removeAllViews();list.removeAllViews();if(err!=null||snap==null){msg("\u09b2\u09bf\u09a1\u09be\u09b0\u09ac\u09cb\u09b0\u09cd\u09a1 \u09b2\u09cb\u09a1 \u0995\u09b0\u09be \u09af\u09be\u09af\u09bc\u09a8\u09bf");return;}
            // The limit of twenty is applied before this filter, so users with a zero or missing
            // balance drop out and fewer than twenty rows may appear.
            List<DocumentSnapshot> rows=new ArrayList<>();for(DocumentSnapshot d:snap.getDocuments())if(win(d)>0)rows.add(d);
            // When the user is in the rows, the listed balance replaces the one from the one-time
            // read; otherwise myWin keeps that earlier value. If the read finishes after a
            // snapshot, it calls updateBar again with the same rank.
            myRank=0;for(int i=0;i<rows.size();i++)if(rows.get(i).getId().equals(myUid))myRank=i+1;if(myRank>0)myWin=win(rows.get(myRank-1));updateBar();
            if(rows.isEmpty()){msg("\u098f\u0996\u09a8\u09cb \u0995\u09c7\u0989 \u09b0\u200d\u09cd\u09af\u09be\u0999\u09cd\u0995\u09bf\u0982\u09af\u09bc\u09c7 \u09a8\u09c7\u0987");return;}
            // Visits indexes 1, 0, 2 so second place sits left, first in the centre and third
            // right. Only first place gets no extra top offset, which raises it above the other
            // two. A missing place becomes an empty weighted view so the others keep their
            // columns; with two rows, index 2 becomes that spacer.
            for(int i:new int[]{1,0,2}){if(i<rows.size())podium.addView(podiumCard(i+1,rows.get(i)),UiKit.margins(0,ViewGroup.LayoutParams.WRAP_CONTENT,UiKit.dp(this,4),i==0?0:UiKit.dp(this,30),UiKit.dp(this,4),0));else podium.addView(new View(this),UiKit.margins(0,1,UiKit.dp(this,4),0,UiKit.dp(this,4),0));((LinearLayout.LayoutParams)podium.getChildAt(podium.getChildCount()-1).getLayoutParams()).weight=1;}
            // Index 3 is shown as "#4", continuing the podium numbering.
            for(int i=3;i<rows.size();i++)list.addView(rowCard(i+1,rows.get(i)),UiKit.margins(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT,0,0,0,UiKit.dp(this,10)));
        });
    }
    /**
     * Appended to the list rather than the podium, with large top padding so it sits below the
     * header.
     */
    private void msg(String s){TextView t=UiKit.text(this,s,16,0xFF888899,true);t.setGravity(Gravity.CENTER);t.setPadding(0,UiKit.dp(this,70),0,0);list.addView(t);}
    /**
     * Any non-Number value, including a missing field, reads as 0, which the listener treats as
     * unranked.
     */
    private double win(DocumentSnapshot d){Object v=d.get("winningBalance");return v instanceof Number?((Number)v).doubleValue():0;}
    private String nameOf(DocumentSnapshot d){String n=d.getString("name");if(n==null||n.trim().isEmpty())n=d.getString("username");if(n==null||n.trim().isEmpty()){String e=d.getString("email");if(e!=null&&e.contains("@"))n=e.substring(0,e.indexOf('@'));}return n==null||n.trim().isEmpty()?"Player":n.trim();}
    /**
     * Rank 0 shows a dash and the unranked subtitle; rank 3 shows "#3". The amount always shows
     * myWin, even when unranked.
     */
    private void updateBar(){rankBadge.setText(myRank>0?"#"+myRank:"—");rankSub.setText(myRank>0?"\u099f\u09aa \u09e8\u09e6 \u09a4\u09c7 \u0986\u099b\u09c7\u09a8 🎉":"\u09ae\u09cd\u09af\u09be\u099a \u099c\u09bf\u09a4\u09c7 \u09b0\u200d\u09cd\u09af\u09be\u0999\u09cd\u0995\u09bf\u0982\u09af\u09bc\u09c7 \u0986\u09b8\u09c1\u09a8");rankAmount.setText("৳"+UiKit.money(myWin));}
    /**
     * Rank 1, 2 and 3 get their own accent colours. Rank 1 also gets a tinted fill and less top
     * padding, which leaves room for the crown added next.
     */
    private View podiumCard(int r,DocumentSnapshot d){int accent=r==1?0xFFFFC107:(r==2?0xFFB0BEC5:0xFFEF9A5B);LinearLayout c=new LinearLayout(this);c.setOrientation(LinearLayout.VERTICAL);c.setGravity(Gravity.CENTER_HORIZONTAL);c.setBackground(UiKit.round(this,r==1?0xFFFFFBEA:Color.WHITE,22,accent,UiKit.dp(this,2)));c.setElevation(UiKit.dp(this,4));c.setPadding(UiKit.dp(this,6),UiKit.dp(this,r==1?8:14),UiKit.dp(this,6),UiKit.dp(this,14));
        // First place uses a 78dp avatar and larger text; the others use 64dp.
        if(r==1)c.addView(UiKit.text(this,"👑",26,Color.BLACK,false));int size=r==1?78:64;FrameLayout av=new FrameLayout(this);TextView a=new TextView(this);a.setTextSize(r==1?34:28);AvatarPicker.bind(a,d.getString("avatar"),nameOf(d),UiKit.dp(this,3),accent);av.addView(a,new FrameLayout.LayoutParams(UiKit.dp(this,size),UiKit.dp(this,size),Gravity.CENTER));
        // The number badge is pinned to the bottom end of the avatar frame.
        TextView rb=UiKit.text(this,String.valueOf(r),13,Color.WHITE,true);rb.setGravity(Gravity.CENTER);rb.setBackground(UiKit.round(this,accent,20,Color.WHITE,UiKit.dp(this,2)));av.addView(rb,new FrameLayout.LayoutParams(UiKit.dp(this,26),UiKit.dp(this,26),Gravity.END|Gravity.BOTTOM));
        // The frame is 10dp wider and 6dp taller than the avatar, so the corner badge extends past
        // the avatar's edge. Long names are cut to one line with an ellipsis.
        c.addView(av,new LinearLayout.LayoutParams(UiKit.dp(this,size+10),UiKit.dp(this,size+6)));TextView n=UiKit.text(this,nameOf(d),15,0xFF1A1A2E,true);n.setMaxLines(1);n.setEllipsize(TextUtils.TruncateAt.END);n.setGravity(Gravity.CENTER);c.addView(n,UiKit.margins(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT,0,UiKit.dp(this,8),0,0));c.addView(UiKit.text(this,"৳"+UiKit.money(win(d)),17,0xFF2E7D32,true));return c;}
    /**
     * The signed-in user's own row gets a purple fill and border so it stands out in the list.
     */
    private View rowCard(int r,DocumentSnapshot d){boolean me=d.getId().equals(myUid);LinearLayout c=new LinearLayout(this);c.setGravity(Gravity.CENTER_VERTICAL);c.setBackground(UiKit.round(this,me?0xFFEDE7F6:Color.WHITE,18,me?0xFF7E57C2:0xFFE9E3F5,2));c.setPadding(UiKit.dp(this,16),UiKit.dp(this,12),UiKit.dp(this,16),UiKit.dp(this,12));
        c.addView(UiKit.text(this,"#"+r,18,0xFF45279F,true),new LinearLayout.LayoutParams(UiKit.dp(this,46),ViewGroup.LayoutParams.WRAP_CONTENT));TextView av=new TextView(this);av.setTextSize(20);AvatarPicker.bind(av,d.getString("avatar"),nameOf(d),0,0);c.addView(av,new LinearLayout.LayoutParams(UiKit.dp(this,46),UiKit.dp(this,46)));
        // The weighted name takes the spare width, which keeps the amount aligned at the end of
        // the row.
        TextView n=UiKit.text(this,nameOf(d),18,0xFF1A1A2E,true);n.setMaxLines(1);n.setEllipsize(TextUtils.TruncateAt.END);c.addView(n,UiKit.margins(0,ViewGroup.LayoutParams.WRAP_CONTENT,UiKit.dp(this,12),0,UiKit.dp(this,8),0));((LinearLayout.LayoutParams)n.getLayoutParams()).weight=1;c.addView(UiKit.text(this,"৳"+UiKit.money(win(d)),19,0xFF2E7D32,true));return c;}
    /**
     * Stops the snapshot listener so it no longer rebuilds views after the activity is destroyed.
     */
    @Override protected void onDestroy(){if(reg!=null)reg.remove();super.onDestroy();}
}
