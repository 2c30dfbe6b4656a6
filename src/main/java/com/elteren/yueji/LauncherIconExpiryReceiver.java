/*
 * Recomputes the launcher icon state whenever the entitlement-expiry alarm scheduled by
 * LauncherIcons fires.
 */
package com.elteren.yueji;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class LauncherIconExpiryReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) { LauncherIcons.reconcile(context); }
}
