/*
 * Holds a fixed Bengali-to-English table of user-facing texts: labels, hints, toasts, notification
 * lines and referral messages. The whole file is one static array, `TO_EN`, and nothing here
 * searches or applies it. Each row has exactly two cells: index 0 is the source text and index 1
 * is its English replacement. Some rows are fragments of longer messages. Examples are a row
 * opening with a double quote, one opening with a space, and rows ending in " · " or ": ". The
 * spaces, quote marks and separators are part of those entries. Several rows give back the same
 * text on both sides, such as the shield-emoji "Team Name", "Wallet · ", "All · " and the
 * clipboard-emoji "My Matches", which keeps its embedded newline.
 */
package com.sybevan.raki.app;

/**
 * Declared final and package-private, so it cannot be subclassed, and only code in
 * com.sybevan.raki.app can reach `TO_EN`. The final modifier on `TO_EN` fixes only the outer
 * reference. The row arrays and their strings can still be reassigned by any code in the package,
 * so the table stays consistent only while that code treats it as read-only. Any added row must
 * keep the two-cell shape, with the source text first and the English text second, because every
 * row is written that way. The source text "Update" followed by the Bengali verb appears in two
 * rows, and both rows map it to "Update now". Whichever of them a reader reaches first, the
 * English result is therefore the same.
 */
final class LangData {

    /**
     * The private empty constructor stops code outside the class from creating instances. The
     * class has only the static table, so no object is ever needed to use it.
     */
    private LangData() {}

    /** Pairs of {Bengali text, English text} used to translate the app's labels and messages. */
    static final String[][] TO_EN = {
            {"\u25cf LIVE MATCHES - \u098f\u0996\u09a8\u0987 \u09a6\u09c7\u0996\u09c1\u09a8", "\u25cf LIVE MATCHES - Watch now"},
            {"\ud83d\udee0 Maintenance \u099a\u09b2\u099b\u09c7", "\ud83d\udee0 Maintenance in progress"},
            {"\u2b06 \u09a8\u09a4\u09c1\u09a8 \u0986\u09aa\u09a1\u09c7\u099f \u098f\u09b8\u09c7\u099b\u09c7", "\u2b06 A new update is available"},
            {"Update \u0995\u09b0\u09c1\u09a8", "Update now"},
            {"Maintenance \u09b6\u09c7\u09b7 \u09b9\u09b2\u09c7 \u09a8\u09bf\u099c\u09c7 \u09a8\u09bf\u099c\u09c7 \u0996\u09c1\u09b2\u09c7 \u09af\u09be\u09ac\u09c7",
                    "It will open automatically when maintenance ends"},
            {"Developer profile \u09b6\u09c0\u0998\u09cd\u09b0\u0987 \u0986\u09b8\u099b\u09c7", "Developer profile is coming soon"},
            {"Top Up \u09aa\u09cb\u09b8\u09cd\u099f \u09b6\u09c0\u0998\u09cd\u09b0\u0987 \u0986\u09b8\u099b\u09c7", "Top Up post is coming soon"},
            {"Prize details \u098f\u0996\u09a8\u09cb \u09af\u09cb\u0997 \u0995\u09b0\u09be \u09b9\u09af\u09bc\u09a8\u09bf\u0964", "Prize details have not been added yet."},
            {"Language / \u09ad\u09be\u09b7\u09be", "Language"},
            {"Dark Mode / \u09a5\u09bf\u09ae", "Dark Mode"},
            {"Duo join: \u09a6\u09c1\u099c\u09a8\u09c7\u09b0 \u09a8\u09be\u09ae \u09a6\u09bf\u09a8 \u2014 \u099a\u09be\u0987\u09b2\u09c7 \u09b6\u09c1\u09a7\u09c1 \u09a8\u09bf\u099c\u09c7\u09b0 \u09a8\u09be\u09ae \u09a6\u09bf\u09af\u09bc\u09c7\u0993 \u098f\u0995\u09be \u099c\u09af\u09bc\u09c7\u09a8 \u0995\u09b0\u09a4\u09c7 \u09aa\u09be\u09b0\u09c7\u09a8",
                    "Duo join: enter both names \u2014 you may also join alone with just your own name"},
            {"Solo join: \u0986\u09aa\u09a8\u09be\u09b0 In-Game Name \u09a6\u09bf\u09a8", "Solo join: enter your In-Game Name"},
            {"Squad join: Team Name + 4 \u099c\u09a8\u09c7\u09b0 In-Game Name \u09a6\u09bf\u09a8",
                    "Squad join: enter the Team Name + 4 players' In-Game Names"},
            {"Team Name \u09a6\u09bf\u09a8", "Enter the Team Name"},
            {"\ud83d\udee1  Team Name", "\ud83d\udee1  Team Name"},
            {"Room details available \u2014 \u09a4\u09be\u09a1\u09bc\u09be\u09a4\u09be\u09a1\u09bc\u09bf \u099c\u09af\u09bc\u09c7\u09a8 \u0995\u09b0\u09c1\u09a8",
                    "Room details available \u2014 join quickly"},
            {"\u09ac\u09cd\u09af\u09be\u09b2\u09c7\u09a8\u09cd\u09b8 \u09af\u09a5\u09c7\u09b7\u09cd\u099f \u09a8\u09af\u09bc \u2014 \u0986\u0997\u09c7 Wallet \u098f \u099f\u09be\u0995\u09be \u0985\u09cd\u09af\u09be\u09a1 \u0995\u09b0\u09c1\u09a8",
                    "Not enough balance \u2014 add money to your wallet first"},
            {"\u09b8\u09a0\u09bf\u0995 Amount \u09a6\u09bf\u09a8", "Enter a valid amount"},
            {"\u09b8\u09ac \u09aa\u09cd\u09b2\u09c7\u09af\u09bc\u09be\u09b0\u09c7\u09b0 In-Game \u09a8\u09be\u09ae \u09a6\u09bf\u09a8", "Enter the in-game names of all players"},
            {"\u0995\u09cb\u09a8\u09cb unread \u09a8\u09cb\u099f\u09bf\u09ab\u09bf\u0995\u09c7\u09b6\u09a8 \u09a8\u09c7\u0987", "No unread notifications"},
            {"\u099f\u09cd\u09b0\u09be\u09a8\u099c\u09c7\u0995\u09b6\u09a8 \u0986\u0987\u09a1\u09bf (TrxID)", "Transaction ID (TrxID)"},
            {"\u099f\u09be\u0995\u09be \u09aa\u09be\u09a0\u09be\u09a8\u09cb\u09b0 \u09aa\u09b0 \u09aa\u09be\u0993\u09af\u09bc\u09be Transaction ID \u09b8\u0982\u09b0\u0995\u09cd\u09b7\u09a3 \u0995\u09b0\u09c1\u09a8 \u098f\u09ac\u0982 \u098f\u0987 \u09aa\u09c7\u099c\u09c7 \u09af\u09be\u099a\u09be\u0987 \u0995\u09b0\u09c1\u09a8\u0964",
                    "Save the Transaction ID you receive after sending money and verify it on this page."},
            {"\u09ae\u09cd\u09af\u09be\u099a / \u09b0\u09c1\u09ae \u09b8\u09ae\u09b8\u09cd\u09af\u09be", "Match / room problem"},
            {"\ud83d\udce2 Announcements \u00b7 ", "\ud83d\udce2 Announcements \u00b7 "},
            {"Wallet \u00b7 ", "Wallet \u00b7 "},
            {"All \u00b7 ", "All \u00b7 "},
            {"Account created. \u098f\u0995\u0987 \u09ab\u09cb\u09a8\u09c7\u09b0 \u09b0\u09c7\u09ab\u09be\u09b0\u09be\u09b2 \u0995\u09cb\u09a1 \u09aa\u09cd\u09b0\u09af\u09cb\u099c\u09cd\u09af \u09a8\u09af\u09bc, \u09a4\u09be\u0987 \u09b0\u09c7\u09ab\u09be\u09b0\u09be\u09b2 \u09af\u09c1\u0995\u09cd\u09a4 \u09b9\u09af\u09bc\u09a8\u09bf\u0964",
                    "Account created. A referral code from the same phone does not apply, so no referral was added."},
            {"Account created! Referral \u09af\u09c1\u0995\u09cd\u09a4 \u09b9\u09af\u09bc\u09c7\u099b\u09c7 \ud83c\udf89", "Account created! Referral added \ud83c\udf89"},
            {"Account created, \u0995\u09bf\u09a8\u09cd\u09a4\u09c1 referral \u09af\u09c1\u0995\u09cd\u09a4 \u0995\u09b0\u09be \u09af\u09be\u09af\u09bc\u09a8\u09bf\u0964",
                    "Account created, but the referral could not be added."},
            {"Account created. Referral code \u09b8\u09a0\u09bf\u0995 \u09a8\u09af\u09bc, \u09a4\u09be\u0987 \u09af\u09c1\u0995\u09cd\u09a4 \u09b9\u09af\u09bc\u09a8\u09bf\u0964",
                    "Account created. The referral code is not valid, so it was not added."},
            {"Free Fire In-Game \u09a8\u09be\u09ae (\u09ae\u09cd\u09af\u09be\u099a \u099c\u09af\u09bc\u09c7\u09a8\u09c7 \u09a8\u09bf\u099c\u09c7 \u09a8\u09bf\u099c\u09c7 \u09ac\u09b8\u09ac\u09c7)",
                    "Free Fire in-game name (filled in automatically when joining a match)"},
            {"KHELO ESPORT \u0985\u09cd\u09af\u09be\u09aa\u09c7 \u099c\u09af\u09bc\u09c7\u09a8 \u0995\u09b0\u09cb! \u09b0\u09c7\u099c\u09bf\u09b8\u09cd\u099f\u09be\u09b0 \u0995\u09b0\u09be\u09b0 \u09b8\u09ae\u09af\u09bc \u0986\u09ae\u09be\u09b0 \u09b0\u09c7\u09ab\u09be\u09b0 \u0995\u09cb\u09a1 \u09ac\u09cd\u09af\u09ac\u09b9\u09be\u09b0 \u0995\u09b0\u09cb: ",
                    "Join KHELO ESPORT! Use my referral code when you register: "},
            {"\" \u09ae\u09cd\u09af\u09be\u099a \u09b6\u09c1\u09b0\u09c1 \u09b9\u09a4\u09c7 \u0986\u09b0 \u09e7\u09e6 \u09ae\u09bf\u09a8\u09bf\u099f\u0964 Room Details \u099a\u09c7\u0995 \u0995\u09b0\u09c7 \u09a4\u09be\u09a1\u09bc\u09be\u09a4\u09be\u09a1\u09bc\u09bf \u099c\u09af\u09bc\u09c7\u09a8 \u0995\u09b0\u09c1\u09a8\u0964",
                    "\" starts in 10 minutes. Check the Room Details and join quickly."},
            {"\" \u09a8\u09be\u09ae\u09c7 \u098f\u0987 \u09ae\u09cd\u09af\u09be\u099a\u09c7 \u0986\u0997\u09c7\u0987 \u0995\u09c7\u0989 \u099c\u09af\u09bc\u09c7\u09a8 \u0995\u09b0\u09c7\u099b\u09c7",
                    "\" has already been used in this match by someone else"},
            {"Update \u0995\u09b0\u09c1\u09a8", "Update now"},
            {"\ud83d\udccb\nMy Matches", "\ud83d\udccb\nMy Matches"},
            {" \u098f\u09b0 \u09ae\u09a7\u09cd\u09af\u09c7 \u09b9\u09a4\u09c7 \u09b9\u09ac\u09c7", "."},
            {"\u0986\u09aa\u09a8\u09be\u09b0 \u099f\u09be\u0995\u09be", "Your money"},
    };

}
