/* Shares a match's result as text: the title, the winners, then each row of the results. */
package com.sybevan.raki.app;

import android.app.Activity;
import android.content.Intent;

import com.google.firebase.firestore.DocumentSnapshot;

import java.util.List;
import java.util.Map;

final class ShareHelper {
    private ShareHelper() {}

    /**
     * Names a row by its players list joined with " + ", so ["A", "B"] gives "A + B"; when that
     * list is absent, not a list or empty, the row's name field is used.
     */
    private static String names(Map<?, ?> r) {
        StringBuilder s = new StringBuilder();
        if (r.get("players") instanceof List) for (Object n : (List<?>) r.get("players")) s.append(s.length() > 0 ? " + " : "").append(n);
        return s.length() > 0 ? s.toString() : String.valueOf(r.get("name"));
    }

    static void shareResult(Activity a, DocumentSnapshot d) {
        StringBuilder text = new StringBuilder("🏆 " + (d.getString("title") == null ? "Match" : d.getString("title")) + "\n");
        StringBuilder all = new StringBuilder();
        Object raw = d.get("results");
        // Anything other than a list is ignored and non-map entries are skipped, so a document
        // without results shares only the title and an empty full-result section.
        if (raw instanceof List) for (Object o : (List<?>) raw) {
            if (!(o instanceof Map)) continue;
            Map<?, ?> r = (Map<?, ?>) o;
            Object pos = r.get("position");
            // A row with position 1 and kills 4 gives "#1 " plus the names plus " · Kills 4 · "
            // plus the money text and " TK"; without a numeric position the line starts with "- ",
            // and without numeric kills it shows 0.
            String line = (pos instanceof Number ? "#" + ((Number) pos).longValue() + " " : "- ") + names(r)
                    + " · Kills " + (r.get("kills") instanceof Number ? ((Number) r.get("kills")).longValue() : 0)
                    + " · " + UiKit.money(r.get("prize")) + " TK\n";
            all.append(line);
            // Winner rows go into the header in the order they are met, so several winners each
            // get a line, while every row still appears under the full result.
            if (Boolean.TRUE.equals(r.get("winner"))) text.append("👑 WINNER: ").append(names(r)).append("\n");
        }
        text.append("\nFULL RESULT\n").append(all);
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, text.toString());
        a.startActivity(Intent.createChooser(send, Lang.t("Share")));
    }
}
