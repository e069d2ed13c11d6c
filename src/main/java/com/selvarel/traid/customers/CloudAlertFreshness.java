package com.selvarel.traid.customers;

public final class CloudAlertFreshness {
    private CloudAlertFreshness() {
    }

    // An alert counts as recent when it was received no more than two minutes after it was created.
    public static boolean isRecent(long createdAtMillis, long receivedAtMillis) {
        // Non-positive timestamps and receipt before creation never count; a gap of exactly 120000
        // ms still does.
        return createdAtMillis > 0L
                && receivedAtMillis > 0L
                && createdAtMillis <= receivedAtMillis
                && receivedAtMillis - createdAtMillis <= 2 * 60 * 1000L;
    }
}
