/*
 * Runs after the user picks a share target and, when owner, feature and operation extras are all
 * set, passes them to QuotaOperation.chosen.
 */
package com.elteren.yueji.entitlement;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class ShareChoiceReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        // A missing chosen-component extra means no target was picked, so nothing is reported.
        if (intent == null || intent.getParcelableExtra(Intent.EXTRA_CHOSEN_COMPONENT) == null) return;
        String owner = intent.getStringExtra("owner");
        String feature = intent.getStringExtra("feature");
        String operationId = intent.getStringExtra("operation");
        if (owner != null && feature != null && operationId != null)
            QuotaOperation.chosen(context, owner, feature, operationId);
    }
}
