/*
 * Decides whether to show a backup prompt, at most once a day.
 */
package com.elteren.yueji;

import java.time.LocalDate;

final class BackupReminder {
    static boolean due(String today, String lastBackup, String lastPrompt, int intervalDays) {
        if (intervalDays < 1 || today.equals(lastPrompt)) return false;
        try {
            // Due from lastBackup plus intervalDays onward; unparsable dates give false.
            return !LocalDate.parse(today).isBefore(LocalDate.parse(lastBackup).plusDays(intervalDays));
        } catch (Exception error) {
            return false;
        }
    }
}
