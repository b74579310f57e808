package com.sybevan.raki.app;

import com.google.firebase.firestore.DocumentSnapshot;

import java.util.HashMap;
import java.util.Map;

/**
 * Shared balance math for the wallet model: depositBalance + winningBalance (documents without
 * either fall back to a single walletBalance). Stake order between deposit and winnings is configurable.
 */
final class BalanceUtil {
    private BalanceUtil() {}

    static double num(Object value) {
        return value instanceof Number ? ((Number) value).doubleValue() : 0;
    }

    /** [deposit, winning] for a user document; a lone walletBalance counts as deposit. */
    static double[] split(DocumentSnapshot doc) {
        boolean hasDeposit = doc.get("depositBalance") instanceof Number;
        boolean hasWinning = doc.get("winningBalance") instanceof Number;
        double deposit = num(doc.get("depositBalance"));
        double winning = num(doc.get("winningBalance"));
        if (!hasDeposit && !hasWinning && doc.get("walletBalance") instanceof Number) {
            deposit = num(doc.get("walletBalance"));
        }
        return new double[]{deposit, winning};
    }

    static double total(DocumentSnapshot doc) {
        double[] s = split(doc);
        return s[0] + s[1];
    }

    /**
     * Stake deduction patch (deposit+winning+walletBalance), or null if the total can't cover it.
     * winningFirstStake=true drains winnings before deposit; false = deposit first.
     */
    static Map<String, Object> deduct(DocumentSnapshot doc, double stake, boolean winningFirstStake) {
        double[] s = split(doc);
        double deposit = s[0], winning = s[1];
        if (deposit + winning + 1e-4 < stake) return null;
        double newDeposit, newWinning;
        if (winningFirstStake) {
            double fromWin = Math.min(winning, stake);
            newWinning = winning - fromWin;
            newDeposit = deposit - (stake - fromWin);
        } else {
            double fromDep = Math.min(deposit, stake);
            newDeposit = deposit - fromDep;
            newWinning = winning - (stake - fromDep);
        }
        newDeposit = Math.max(0, Math.round(newDeposit * 100) / 100.0);
        newWinning = Math.max(0, Math.round(newWinning * 100) / 100.0);
        Map<String, Object> update = new HashMap<>();
        update.put("depositBalance", newDeposit);
        update.put("winningBalance", newWinning);
        update.put("walletBalance", newDeposit + newWinning);
        return update;
    }

    /** Patch deducting from winnings only. Null if winningBalance can't cover the amount. */
    static Map<String, Object> deductWinning(DocumentSnapshot doc, double amount) {
        double[] s = split(doc);
        double deposit = s[0], winning = s[1];
        if (winning + 1e-4 < amount) return null;
        winning = Math.max(0, Math.round((winning - amount) * 100) / 100.0);
        Map<String, Object> update = new HashMap<>();
        update.put("depositBalance", deposit);
        update.put("winningBalance", winning);
        update.put("walletBalance", deposit + winning);
        return update;
    }

    /** Deposit credit patch. */
    static Map<String, Object> addDeposit(DocumentSnapshot doc, double amount) {
        double[] s = split(doc);
        double deposit = Math.round((s[0] + amount) * 100) / 100.0;
        double winning = s[1];
        Map<String, Object> update = new HashMap<>();
        update.put("depositBalance", deposit);
        update.put("winningBalance", winning);
        update.put("walletBalance", deposit + winning);
        return update;
    }
}
