/*
 * Handles the install session's status broadcast: it opens the system confirmation screen when the
 * user must approve, and shows a toast for any other non-success status.
 */
package com.elteren.yueji.update;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.widget.Toast;

public final class InstallResultReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        // A missing status extra defaults to failure, so it leads to the toast.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirm != null) {
                // A receiver context has no task of its own, so the confirmation activity needs a
                // new task.
                confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(confirm);
            }
        } else if (status != PackageInstaller.STATUS_SUCCESS) {
            Toast.makeText(context, "安装未完成，请重新检查更新", Toast.LENGTH_LONG).show();
        }
    }
}
