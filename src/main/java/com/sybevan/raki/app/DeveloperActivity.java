/* Developer profile: who made the app and how to reach them. */
package com.sybevan.raki.app;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

public class DeveloperActivity extends AppCompatActivity {
    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        LinearLayout col = Page.open(this, "Developer Profile");
        col.addView(UiKit.text(this, "KHELO ESPORT", 20, 0xFF3F2A8C, true));
        col.addView(UiKit.text(this, "VERSION 1.0", 14, 0xFF555566, false));
        col.addView(UiKit.text(this, "For help with the app, use Admin Support from your profile.", 15, 0xFF333333, false),
                UiKit.margins(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, UiKit.dp(this, 12), 0, 0));
    }
}
