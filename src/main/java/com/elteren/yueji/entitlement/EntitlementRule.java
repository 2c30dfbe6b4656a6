/*
 * Immutable rule for one feature: allowed flag, optional limit where null means unlimited, a
 * period, an expiry in epoch milliseconds with -1 for none, and a deny override.
 * EntitlementManager builds one per source and merges them with resolve, and canAdd then tests a
 * planned use against the merged rule.
 */
package com.elteren.yueji.entitlement;

import java.util.List;

public final class EntitlementRule {
    public final boolean allowed;
    public final Long limit;
    public final String period;
    public final long expiresAt;
    public final boolean denied;

    public EntitlementRule(boolean allowed, Long limit, String period,
                           long expiresAt, boolean denied) {
        this.allowed = allowed;
        this.limit = limit;
        this.period = period;
        this.expiresAt = expiresAt;
        this.denied = denied;
    }

    public static EntitlementRule unavailable() {
        return new EntitlementRule(false, null, "", -1, false);
    }

    // 取未过期且额度最宽松的允许规则；任一有效的拒绝覆盖直接否决
    public static EntitlementRule resolve(List<EntitlementRule> rules, long now) {
        // Negative limits are skipped, and equal limits merge into one rule expiring at the later
        // time, or -1 if either never expires. Example: limits 10 then null give null; two
        // limit-10 rules ending at 5000 and 9000 give 10 until 9000.
        EntitlementRule best = null;
        for (EntitlementRule current : rules) {
            if (current.expiresAt >= 0 && current.expiresAt <= now) continue;
            if (current.denied) return unavailable();
            if (!current.allowed) continue;
            if (current.limit != null && current.limit < 0) continue;
            if (best == null
                    || (best.limit != null
                        && (current.limit == null || current.limit > best.limit))) {
                best = current;
                continue;
            }
            if (!equalLimit(best.limit, current.limit)) continue;
            long expires = best.expiresAt < 0 || current.expiresAt < 0
                    ? -1 : Math.max(best.expiresAt, current.expiresAt);
            best = new EntitlementRule(true, best.limit, best.period, expires, false);
        }
        return best == null ? unavailable() : best;
    }

    private static boolean equalLimit(Long left, Long right) {
        return left == null ? right == null : left.equals(right);
    }

    /**
     * Only total and per_action periods can pass, and per_action ignores used. Example with limit
     * 10: total with used 7 accepts 3 units but not 4, while per_action accepts up to 10 whatever
     * used is.
     */
    public boolean canAdd(long used, long units) {
        if (!allowed || used < 0 || units <= 0
                || (!period.equals("total") && !period.equals("per_action"))) return false;
        if (limit == null) return true;
        long base = period.equals("per_action") ? 0 : used;
        return base <= limit && units <= limit - base;
    }
}
