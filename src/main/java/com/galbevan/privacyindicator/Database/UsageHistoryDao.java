/*
 * Declares the operations on usage history records: read every row, add one, remove one, and clear
 * the table.
 */
package com.galbevan.privacyindicator.Database;

import com.galbevan.privacyindicator.model.UsageHistory;

import java.util.List;

public interface UsageHistoryDao {
    List<UsageHistory> getAll();

    void insert(UsageHistory usageHistory);

    void delete(UsageHistory usageHistory);

    // Delete all
    void deleteAll();
}
